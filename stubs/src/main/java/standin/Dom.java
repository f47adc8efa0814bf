/*
 * Stand-in: the shared XML work of the Seal library stand-in (dk.sosi.seal.*) and the STS stand-in
 * (StsStandIn). Not part of the real library; written here from what its callers need.
 */
package standin;

import dk.sosi.seal.model.ModelException;
import dk.sosi.seal.model.constants.SOAPTags;
import dk.sosi.seal.vault.CredentialPair;
import dk.sosi.seal.vault.CredentialVault;
import dk.sosi.seal.xml.XmlUtil;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class Dom {
    public static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    public static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    public static final String WSA = "http://schemas.xmlsoap.org/ws/2004/08/addressing";
    public static final String WSP = "http://schemas.xmlsoap.org/ws/2004/09/policy";
    public static final String WST = "http://docs.oasis-open.org/ws-sx/ws-trust/200512";
    public static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
    public static final String XENC = "http://www.w3.org/2001/04/xmlenc#";
    public static final String MEDCOM = "http://www.medcom.dk/dgws/2006/04/dgws-1.0.xsd";
    public static final String XMLNS = "http://www.w3.org/2000/xmlns/";

    // Attribute names of ID cards, bootstrap assertions, identity tokens and token request claims.
    public static final String CARD_TYPE = "sosi:IDCardType";
    public static final String AUTHENTICATION_LEVEL = "sosi:AuthenticationLevel";
    public static final String SUBJECT_NAME_ID = "sosi:SubjectNameID";
    public static final String IT_SYSTEM = "medcom:ITSystemName";
    public static final String CARE_PROVIDER_TYPE = "medcom:CareProviderType";
    public static final String CARE_PROVIDER_ID = "medcom:CareProviderID";
    public static final String CARE_PROVIDER_NAME = "medcom:CareProviderName";
    public static final String USER_ROLE = "medcom:UserRole";
    public static final String USER_AUTHORIZATION_CODE = "medcom:UserAuthorizationCode";
    public static final String LOA = "https://data.gov.dk/concept/core/nsis/loa";
    public static final String UUID_ATTRIBUTE = "https://data.gov.dk/model/core/eid/professional/uuid/persistent";
    public static final String CVR = "https://data.gov.dk/model/core/eid/professional/cvr";
    public static final String ORG_NAME = "https://data.gov.dk/model/core/eid/professional/orgName";
    public static final String CPR = "https://data.gov.dk/model/core/eid/cprNumber";
    public static final String CPR_CLAIM = "dk:gov:saml:attribute:CprNumberIdentifier";
    public static final String ON_BEHALF_OF = "dk:healthcare:saml:attribute:OnBehalfOf";
    public static final String ON_BEHALF_OF_TYPE = "dk:healthcare:saml:attribute:OnBehalfOfType";

    private static final SecureRandom RANDOM = new SecureRandom();

    private Dom() {
    }

    /** A new SOAP 1.1 envelope with an empty Header and Body. */
    public static Document envelope() {
        Document doc = XmlUtil.createEmptyDocument();
        Element envelope = add(doc, SOAP, SOAPTags.ENVELOPE_PREFIXED, null);
        add(envelope, SOAP, SOAPTags.HEADER_PREFIXED, null);
        add(envelope, SOAP, SOAPTags.BODY_PREFIXED, null);
        return doc;
    }

    /** A new envelope whose body holds a WS-Trust issue request for a SAML token, which is returned. */
    public static Element requestSecurityToken() {
        Document doc = envelope();
        Element request = add(first(doc, SOAP, "Body"), WST, "wst:RequestSecurityToken", null);
        request.setAttribute("Context", "urn:uuid:" + UUID.randomUUID());
        add(request, WST, "wst:TokenType", "urn:oasis:names:tc:SAML:2.0:assertion");
        add(request, WST, "wst:RequestType", WST + "/Issue");
        return request;
    }

    /** Appends a wsu:Timestamp created now to the security header, and returns it. */
    public static Element timestamp(Element security) {
        Element timestamp = add(security, WSU, "wsu:Timestamp", null);
        add(timestamp, WSU, "wsu:Created", Instant.now().toString());
        return timestamp;
    }

    /** Appends a new element, declaring its prefix where the parent does not already bind it. */
    public static Element add(Node parent, String ns, String qname, String text) {
        Document doc = parent instanceof Document d ? d : parent.getOwnerDocument();
        Element e = doc.createElementNS(ns, qname);
        String prefix = e.getPrefix();
        if (!ns.equals(parent.lookupNamespaceURI(prefix))) {
            e.setAttributeNS(XMLNS, prefix == null ? "xmlns" : "xmlns:" + prefix, ns);
        }
        if (text != null) {
            e.setTextContent(text);
        }
        parent.appendChild(e);
        return e;
    }

    /** The first element below root (or root itself) with this namespace ("*" for any) and name. */
    public static Element first(Node root, String ns, String localName) {
        if (root == null) {
            return null;
        }
        if (root instanceof Element e && localName.equals(e.getLocalName())
                && ("*".equals(ns) || ns.equals(e.getNamespaceURI()))) {
            return e;
        }
        NodeList list = root instanceof Document d
                ? d.getElementsByTagNameNS(ns, localName)
                : ((Element) root).getElementsByTagNameNS(ns, localName);
        return list.getLength() == 0 ? null : (Element) list.item(0);
    }

    public static String text(Node root, String ns, String localName) {
        Element e = first(root, ns, localName);
        return e == null ? null : e.getTextContent().trim();
    }

    /**
     * Appends a SAML 2.0 assertion: issuer, subject (holder-of-key when a base64 certificate is
     * given), validity and audience conditions, and one attribute per map entry.
     */
    public static Element assertion(Node parent, String issuer, String subject, String holderOfKey,
                                    Instant notBefore, Instant notOnOrAfter, String audience,
                                    Map<String, String> attributes) {
        Element assertion = add(parent, SAML, "saml:Assertion", null);
        assertion.setAttribute("ID", "_" + UUID.randomUUID());
        assertion.setAttribute("IssueInstant", Instant.now().toString());
        assertion.setAttribute("Version", "2.0");
        add(assertion, SAML, "saml:Issuer", issuer);
        Element subjectElement = add(assertion, SAML, "saml:Subject", null);
        add(subjectElement, SAML, "saml:NameID", subject);
        if (holderOfKey != null) {
            Element confirmation = add(subjectElement, SAML, "saml:SubjectConfirmation", null);
            confirmation.setAttribute("Method", "urn:oasis:names:tc:SAML:2.0:cm:holder-of-key");
            Element keyInfo = add(add(confirmation, SAML, "saml:SubjectConfirmationData", null), XMLSignature.XMLNS, "ds:KeyInfo", null);
            add(add(keyInfo, XMLSignature.XMLNS, "ds:X509Data", null), XMLSignature.XMLNS, "ds:X509Certificate", holderOfKey);
        }
        Element conditions = add(assertion, SAML, "saml:Conditions", null);
        if (notBefore != null) {
            conditions.setAttribute("NotBefore", notBefore.toString());
        }
        conditions.setAttribute("NotOnOrAfter", notOnOrAfter.toString());
        if (audience != null) {
            add(add(conditions, SAML, "saml:AudienceRestriction", null), SAML, "saml:Audience", audience);
        }
        Element statement = add(assertion, SAML, "saml:AttributeStatement", null);
        addAttributes(statement, attributes);
        return assertion;
    }

    /** Appends a saml:Attribute per entry whose value is not null. */
    public static void addAttributes(Element parent, Map<String, String> attributes) {
        attributes.forEach((name, value) -> {
            if (value != null) {
                Element attribute = add(parent, SAML, "saml:Attribute", null);
                attribute.setAttribute("Name", name);
                add(attribute, SAML, "saml:AttributeValue", value);
            }
        });
    }

    /** The saml:Attribute names and values found below root, in document order. */
    public static Map<String, String> attributes(Node root) {
        Map<String, String> attributes = new LinkedHashMap<>();
        if (root != null) {
            NodeList list = ((Element) root).getElementsByTagNameNS(SAML, "Attribute");
            for (int i = 0; i < list.getLength(); i++) {
                Element attribute = (Element) list.item(i);
                attributes.put(attribute.getAttribute("Name"), text(attribute, SAML, "AttributeValue"));
            }
        }
        return attributes;
    }

    /** True when now lies within the assertion's NotBefore (if any) and NotOnOrAfter. */
    public static boolean validNow(Element assertion) {
        Element conditions = first(assertion, SAML, "Conditions");
        if (conditions == null || conditions.getAttribute("NotOnOrAfter").isEmpty()) {
            return false;
        }
        Instant now = Instant.now();
        String notBefore = conditions.getAttribute("NotBefore");
        return (notBefore.isEmpty() || !now.isBefore(Instant.parse(notBefore)))
                && now.isBefore(Instant.parse(conditions.getAttribute("NotOnOrAfter")));
    }

    /** The SOAP fault string of a reply, "" for a fault without one, null when it is no fault. */
    public static String faultString(Document reply) {
        Element fault = first(reply, SOAP, "Fault");
        if (fault == null) {
            return null;
        }
        String faultString = text(fault, "*", "faultstring");
        return faultString == null ? "" : faultString;
    }

    /** A SOAP 1.1 fault envelope. */
    public static Document fault(String faultCode, String faultString) {
        Document doc = envelope();
        Element fault = add(first(doc, SOAP, "Body"), SOAP, "soapenv:Fault", null);
        fault.appendChild(doc.createElementNS(null, "faultcode")).setTextContent(faultCode);
        fault.appendChild(doc.createElementNS(null, "faultstring")).setTextContent(faultString);
        return doc;
    }

    /**
     * Signs the targets with the vault's key in one enveloped XML signature placed in parent
     * (before nextSibling, or last when it is null). Each target is referenced by its ID or wsu:Id,
     * which is added when missing.
     */
    public static void sign(CredentialVault vault, Element parent, Node nextSibling, Element... targets) {
        try {
            XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
            DigestMethod sha256 = factory.newDigestMethod(DigestMethod.SHA256, null);
            List<Reference> references = new ArrayList<>();
            for (Element target : targets) {
                List<Transform> transforms = new ArrayList<>();
                if (target == parent || target.compareDocumentPosition(parent) == (Node.DOCUMENT_POSITION_CONTAINED_BY | Node.DOCUMENT_POSITION_FOLLOWING)) {
                    transforms.add(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null));
                }
                transforms.add(factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null));
                references.add(factory.newReference("#" + id(target), sha256, transforms, null, null));
            }
            CredentialPair pair = vault.getSystemCredentialPair();
            String algorithm = "EC".equals(pair.getPrivateKey().getAlgorithm()) ? SignatureMethod.ECDSA_SHA256 : SignatureMethod.RSA_SHA256;
            KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
            DOMSignContext context = nextSibling == null
                    ? new DOMSignContext(pair.getPrivateKey(), parent)
                    : new DOMSignContext(pair.getPrivateKey(), parent, nextSibling);
            context.setDefaultNamespacePrefix("ds");
            factory.newXMLSignature(
                    factory.newSignedInfo(
                            factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                            factory.newSignatureMethod(algorithm, null),
                            references),
                    keyInfoFactory.newKeyInfo(List.of(keyInfoFactory.newX509Data(List.of(pair.getCertificate())))))
                    .sign(context);
        } catch (GeneralSecurityException | javax.xml.crypto.MarshalException | javax.xml.crypto.dsig.XMLSignatureException e) {
            throw new ModelException("Could not sign the document", e);
        }
    }

    private static String id(Element target) {
        if (target.hasAttribute("ID")) {
            target.setIdAttribute("ID", true);
            return target.getAttribute("ID");
        }
        if (!target.hasAttributeNS(WSU, "Id")) {
            if (!WSU.equals(target.lookupNamespaceURI("wsu"))) {
                target.setAttributeNS(XMLNS, "xmlns:wsu", WSU);
            }
            target.setAttributeNS(WSU, "wsu:Id", "id-" + UUID.randomUUID());
        }
        target.setIdAttributeNS(WSU, "Id", true);
        return target.getAttributeNS(WSU, "Id");
    }

    /**
     * Appends to parent the element encrypted with a fresh AES-256-GCM key, which travels wrapped
     * with RSA-OAEP for the given public key (xenc:EncryptedData with an xenc:EncryptedKey).
     */
    public static Element encrypt(Element element, PublicKey key, Element parent) {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            SecretKey contentKey = generator.generateKey();
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, contentKey, new GCMParameterSpec(128, iv));
            byte[] data = cipher.doFinal(XmlUtil.node2String(element, false, false).getBytes(StandardCharsets.UTF_8));
            Cipher wrap = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            wrap.init(Cipher.WRAP_MODE, key);
            byte[] wrapped = wrap.wrap(contentKey);

            Element encrypted = add(parent, XENC, "xenc:EncryptedData", null);
            encrypted.setAttribute("Type", XENC + "Element");
            add(encrypted, XENC, "xenc:EncryptionMethod", null).setAttribute("Algorithm", "http://www.w3.org/2009/xmlenc11#aes256-gcm");
            Element encryptedKey = add(add(encrypted, XMLSignature.XMLNS, "ds:KeyInfo", null), XENC, "xenc:EncryptedKey", null);
            add(encryptedKey, XENC, "xenc:EncryptionMethod", null).setAttribute("Algorithm", XENC + "rsa-oaep-mgf1p");
            add(add(encryptedKey, XENC, "xenc:CipherData", null), XENC, "xenc:CipherValue", Base64.getEncoder().encodeToString(wrapped));
            byte[] value = ByteBuffer.allocate(iv.length + data.length).put(iv).put(data).array();
            add(add(encrypted, XENC, "xenc:CipherData", null), XENC, "xenc:CipherValue", Base64.getEncoder().encodeToString(value));
            return encrypted;
        } catch (GeneralSecurityException e) {
            throw new ModelException("Could not encrypt the element", e);
        }
    }

    /** Reverses encrypt with the private key that matches the public key it was encrypted to. */
    public static Element decrypt(Element encrypted, PrivateKey key) throws GeneralSecurityException {
        NodeList values = encrypted.getElementsByTagNameNS(XENC, "CipherValue");
        Cipher unwrap = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        unwrap.init(Cipher.UNWRAP_MODE, key);
        Key contentKey = unwrap.unwrap(Base64.getDecoder().decode(values.item(0).getTextContent().trim()), "AES", Cipher.SECRET_KEY);
        byte[] value = Base64.getDecoder().decode(values.item(1).getTextContent().trim());
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, contentKey, new GCMParameterSpec(128, value, 0, 12));
        byte[] data = cipher.doFinal(value, 12, value.length - 12);
        return XmlUtil.readXml(new Properties(), new String(data, StandardCharsets.UTF_8), false).getDocumentElement();
    }
}
