/*
 * Stand-in for the Seal library (not to be had here): what the three STS reply models share, a
 * SOAP fault or the token found in wst:RequestedSecurityToken.
 */
package dk.sosi.seal.model;

import standin.Dom;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

abstract class StsResponse {
    private final String faultString;
    final Element token;

    StsResponse(Document reply) {
        faultString = Dom.faultString(reply);
        token = faultString != null ? null
                : Dom.first(Dom.first(reply, Dom.WST, "RequestedSecurityToken"), Dom.SAML, "Assertion");
    }

    public boolean isFault() {
        return faultString != null;
    }

    public String getFaultString() {
        return faultString;
    }
}
