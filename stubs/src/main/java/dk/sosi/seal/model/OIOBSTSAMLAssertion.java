/*
 * Stand-in for the Seal library's OIOBSTSAMLAssertion (not to be had here): a signed bootstrap
 * assertion, as built by the OIO bootstrap assertion builders.
 */
package dk.sosi.seal.model;

import standin.Dom;

import org.w3c.dom.Element;

public class OIOBSTSAMLAssertion {
    private final Element assertion;

    OIOBSTSAMLAssertion(Element assertion) {
        this.assertion = assertion;
    }

    public String getSubjectNameID() {
        return Dom.text(assertion, Dom.SAML, "NameID");
    }

    /** The assertion element, for the token request builders that carry it. */
    public Element getDOM() {
        return assertion;
    }
}
