/*
 * Stand-in for the Seal library's IDCard (not to be had here). An ID card is a SAML assertion
 * whose attributes carry its fields and whose conditions carry its validity.
 */
package dk.sosi.seal.model;

import standin.Dom;

import org.w3c.dom.Element;

public abstract class IDCard {
    final Element assertion;

    IDCard(Element assertion) {
        this.assertion = assertion;
    }

    public boolean isValidInTime() {
        return Dom.validNow(assertion);
    }

    /** The card that the assertion holds, or null when it is no ID card. */
    static IDCard of(Element assertion) {
        String type = Dom.attributes(assertion).get(Dom.CARD_TYPE);
        if ("user".equals(type)) {
            return new UserIDCard(assertion);
        }
        return "system".equals(type) ? new SystemIDCard(assertion) : null;
    }
}
