/*
 * Stand-in for the Seal library's SystemIDCard (not to be had here): an ID card for an IT system
 * acting for a care provider.
 */
package dk.sosi.seal.model;

import dk.sosi.seal.xml.XmlUtil;
import standin.Dom;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class SystemIDCard extends IDCard {

    SystemIDCard(Element assertion) {
        super(assertion);
    }

    /** A new, unsigned card valid for 24 hours from now; the certificate is its holder of key. */
    public SystemIDCard(String itSystemName, CareProvider careProvider, AuthenticationLevel level,
                        String alternativeIdentifier, X509Certificate certificate) {
        super(build(itSystemName, careProvider, level, alternativeIdentifier, certificate));
    }

    private static Element build(String itSystemName, CareProvider careProvider, AuthenticationLevel level,
                                 String alternativeIdentifier, X509Certificate certificate) {
        Map<String, String> attributes = new LinkedHashMap<>();
        attributes.put(Dom.CARD_TYPE, "system");
        attributes.put(Dom.AUTHENTICATION_LEVEL, level.name());
        attributes.put(Dom.IT_SYSTEM, itSystemName);
        attributes.put(Dom.CARE_PROVIDER_TYPE, careProvider.type);
        attributes.put(Dom.CARE_PROVIDER_ID, careProvider.id);
        attributes.put(Dom.CARE_PROVIDER_NAME, careProvider.orgName);
        try {
            Instant now = Instant.now();
            return Dom.assertion(XmlUtil.createEmptyDocument(), itSystemName,
                    alternativeIdentifier != null ? alternativeIdentifier : careProvider.id,
                    certificate == null ? null : Base64.getEncoder().encodeToString(certificate.getEncoded()),
                    now, now.plus(Duration.ofHours(24)), null, attributes);
        } catch (CertificateEncodingException e) {
            throw new ModelException("Could not encode the certificate", e);
        }
    }
}
