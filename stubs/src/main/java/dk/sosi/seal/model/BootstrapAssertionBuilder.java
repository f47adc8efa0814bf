/*
 * Stand-in for the Seal library (not to be had here): what the employee and citizen bootstrap
 * assertion builders share. build() gives a holder-of-key SAML assertion signed with the signing
 * vault.
 */
package dk.sosi.seal.model;

import dk.sosi.seal.vault.CredentialVault;
import dk.sosi.seal.xml.XmlUtil;
import standin.Dom;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

abstract class BootstrapAssertionBuilder {
    final Map<String, String> attributes = new LinkedHashMap<>();
    private String issuer;
    private String nameId;
    private X509Certificate holderOfKeyCertificate;
    private String audience;
    private Date notOnOrAfter;
    private CredentialVault signingVault;

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public void setNameId(String nameId) {
        this.nameId = nameId;
    }

    public void setHolderOfKeyCertificate(X509Certificate holderOfKeyCertificate) {
        this.holderOfKeyCertificate = holderOfKeyCertificate;
    }

    public void setAudience(String audience) {
        this.audience = audience;
    }

    public void setNotOnOrAfter(Date notOnOrAfter) {
        this.notOnOrAfter = notOnOrAfter;
    }

    public void setSigningVault(CredentialVault signingVault) {
        this.signingVault = signingVault;
    }

    public void setAssuranceLevel(AssuranceLevel.NSIS assuranceLevel) {
        attributes.put(Dom.LOA, assuranceLevel.name());
    }

    public OIOBSTSAMLAssertion build() {
        try {
            Element assertion = Dom.assertion(XmlUtil.createEmptyDocument(), issuer, nameId,
                    Base64.getEncoder().encodeToString(holderOfKeyCertificate.getEncoded()),
                    Instant.now(), notOnOrAfter.toInstant(), audience, attributes);
            Dom.sign(signingVault, assertion, Dom.first(assertion, Dom.SAML, "Issuer").getNextSibling(), assertion);
            return new OIOBSTSAMLAssertion(assertion);
        } catch (CertificateEncodingException e) {
            throw new ModelException("Could not encode the holder-of-key certificate", e);
        }
    }
}
