/*
 * Stand-in for the Seal library (not to be had here): what the two token request builders share.
 * build() gives a WS-Trust issue request with the bootstrap assertion in wst:ActAs (encrypted to
 * the encryption key when one is set), the audience in wsp:AppliesTo and the claims, signed over
 * the body and timestamp with the signing vault.
 */
package dk.sosi.seal.model.dombuilders;

import dk.sosi.seal.model.OIOBSTSAMLAssertion;
import dk.sosi.seal.vault.CredentialVault;
import standin.Dom;

import java.security.PublicKey;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

abstract class StsRequestDOMBuilder {
    final Map<String, String> claims = new LinkedHashMap<>();
    OIOBSTSAMLAssertion bootstrap;
    private CredentialVault signingVault;
    private PublicKey encryptionKey;
    private String audience;

    public void setSigningVault(CredentialVault signingVault) {
        this.signingVault = signingVault;
    }

    public void setEncryptionKey(PublicKey encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    public void setAudience(String audience) {
        this.audience = audience;
    }

    public Document build() {
        Element request = Dom.requestSecurityToken();
        Document doc = request.getOwnerDocument();
        Element security = Dom.add(Dom.first(doc, Dom.SOAP, "Header"), Dom.WSSE, "wsse:Security", null);
        Element timestamp = Dom.timestamp(security);
        Element actAs = Dom.add(request, Dom.WST, "wst:ActAs", null);
        if (encryptionKey == null) {
            actAs.appendChild(doc.importNode(bootstrap.getDOM(), true));
        } else {
            Dom.encrypt(bootstrap.getDOM(), encryptionKey, actAs);
        }
        if (audience != null) {
            Element reference = Dom.add(Dom.add(request, Dom.WSP, "wsp:AppliesTo", null), Dom.WSA, "wsa:EndpointReference", null);
            Dom.add(reference, Dom.WSA, "wsa:Address", audience);
        }
        Dom.addAttributes(Dom.add(request, Dom.WST, "wst:Claims", null), claims);
        Dom.sign(signingVault, security, null, (Element) request.getParentNode(), timestamp);
        return doc;
    }
}
