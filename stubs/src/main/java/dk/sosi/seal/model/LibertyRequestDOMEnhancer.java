/*
 * Stand-in for the Seal library's LibertyRequestDOMEnhancer (not to be had here): adds
 * WS-Addressing MessageID and Action, a security header with the identity token and an XML
 * signature made with the factory's vault to a SOAP document.
 */
package dk.sosi.seal.model;

import dk.sosi.seal.vault.CredentialVault;
import standin.Dom;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LibertyRequestDOMEnhancer {
    private final Document document;
    private final CredentialVault signingVault;
    private IdentityToken identityToken;
    private String messageID;
    private String action;

    public LibertyRequestDOMEnhancer(Document document, CredentialVault signingVault) {
        this.document = document;
        this.signingVault = signingVault;
    }

    public void setIdentityToken(IdentityToken identityToken) {
        this.identityToken = identityToken;
    }

    public void setWSAddressingMessageID(String messageID) {
        this.messageID = messageID;
    }

    public void setWSAddressingAction(String action) {
        this.action = action;
    }

    /** Signs the body, the WS-Addressing headers and the timestamp. */
    public void enhanceAndSign() {
        Element header = Dom.first(document, Dom.SOAP, "Header");
        Element messageIDElement = Dom.add(header, Dom.WSA, "wsa:MessageID", messageID);
        Element actionElement = Dom.add(header, Dom.WSA, "wsa:Action", action);
        Element security = Dom.add(header, Dom.WSSE, "wsse:Security", null);
        Element timestamp = Dom.timestamp(security);
        if (identityToken != null) {
            security.appendChild(document.importNode(identityToken.assertion, true));
        }
        Dom.sign(signingVault, security, null,
                Dom.first(document, Dom.SOAP, "Body"), messageIDElement, actionElement, timestamp);
    }
}
