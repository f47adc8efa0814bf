/*
 * Stand-in for the Seal library's IdentityToken (not to be had here): the SAML assertion that the
 * STS issues for a citizen.
 */
package dk.sosi.seal.model;

import standin.Dom;

import org.w3c.dom.Element;

public class IdentityToken {
    final Element assertion;

    IdentityToken(Element assertion) {
        this.assertion = assertion;
    }

    /** Throws when now lies outside the token's validity. */
    public void validateTimestamp() throws ModelException {
        if (!Dom.validNow(assertion)) {
            throw new ModelException("Identity token is not valid at this time");
        }
    }
}
