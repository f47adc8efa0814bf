/*
 * Stand-in for the Seal library's SecurityTokenRequest (not to be had here): a WS-Trust issue
 * request carrying an ID card, which is signed with the factory's vault when it has one.
 */
package dk.sosi.seal.model;

import dk.sosi.seal.vault.CredentialVault;
import standin.Dom;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SecurityTokenRequest {
    private final CredentialVault signingVault;
    private IDCard idCard;

    public SecurityTokenRequest(CredentialVault signingVault) {
        this.signingVault = signingVault;
    }

    public void setIDCard(IDCard idCard) {
        this.idCard = idCard;
    }

    public Document serialize2DOMDocument() {
        Element request = Dom.requestSecurityToken();
        Document doc = request.getOwnerDocument();
        Element claims = Dom.add(request, Dom.WST, "wst:Claims", null);
        if (idCard != null) {
            Element card = (Element) claims.appendChild(doc.importNode(idCard.assertion, true));
            if (signingVault != null) {
                Dom.sign(signingVault, card, Dom.first(card, Dom.SAML, "Issuer").getNextSibling(), card);
            }
        }
        return doc;
    }
}
