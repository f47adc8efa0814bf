/*
 * Gets an identity token for a citizen, then wraps outgoing SOAP service calls in signed envelopes
 * that carry it. initializeFlow takes one of two paths. It either parses a stored security token
 * service response from a StaticIdentity, or it builds a bootstrap assertion signed with the
 * identity provider's vault and exchanges it at the security token service through the inherited
 * caller. In both cases it checks the reply and keeps the token in identityToken. buildRequest
 * reads that field, so initializeFlow must succeed first unless the protected constructor supplied
 * the token. Every request built by buildRequest is logged before it is returned.
 */
package dk.telnovan.test.idp.flow;

import dk.telnovan.test.idp.model.CitizenIdentity;
import dk.telnovan.test.idp.model.StaticIdentity;
import dk.sosi.seal.OIOIDWSFactory;
import dk.sosi.seal.OIOSAMLFactory;
import dk.sosi.seal.model.AssuranceLevel;
import dk.sosi.seal.model.IdentityToken;
import dk.sosi.seal.model.LibertyRequestDOMEnhancer;
import dk.sosi.seal.model.ModelException;
import dk.sosi.seal.model.OIO3BSTCitizenSAMLAssertionBuilder;
import dk.sosi.seal.model.OIOBootstrapToIdentityTokenResponse;
import dk.sosi.seal.model.OnBehalfOfClaim;
import dk.sosi.seal.model.constants.SOAPTags;
import dk.sosi.seal.model.dombuilders.OIOBootstrapToIdentityTokenRequestDOMBuilder;
import dk.sosi.seal.modelbuilders.OIOBootstrapToIdentityTokenResponseModelBuilder;
import dk.sosi.seal.pki.SOSITestFederation;
import dk.sosi.seal.xml.XmlUtil;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Fixes the type parameter to CitizenIdentity, so identity exposes citizen, identity provider,
 * security token service, service consumer and service provider parts.
 */
public class CitizenIdentityFlow extends IdentityFlow<CitizenIdentity> {

    /**
     * The public constructor creates both factories itself; the protected constructor takes them
     * from its caller.
     */
    protected final OIOSAMLFactory oiosamlFactory;
    protected final OIOIDWSFactory oioidwsFactory;
    /**
     * WS-Addressing Action written into every request by buildRequest; null selects the fixed
     * fallback action there.
     */
    protected final String soapAction;

    /**
     * Token placed in each outgoing request and null until set. A SOAP fault response leaves the
     * previous value in place, but a response with no token or a failed timestamp check has
     * already overwritten it before the exception is thrown.
     */
    protected IdentityToken identityToken;

    /**
     * Builds a flow around a token that already exists. No identity checks run, and identity is
     * left null.
     */
    protected CitizenIdentityFlow(IdentityToken identityToken,
            String soapAction,
            Consumer<String> logger,
            Supplier<String> messageIdSupplier,
            RequestCaller caller,
            OIOSAMLFactory oiosamlFactory,
            OIOIDWSFactory oioidwsFactory) {
        // Identity stays null, and initializeFlow reads identity, so a flow built this way can
        // only use buildRequest, which needs just the token, factories, action, logger and message
        // ID supplier.
        super(null, logger, messageIdSupplier, caller);
        this.soapAction = soapAction;
        this.oiosamlFactory = oiosamlFactory;
        this.oioidwsFactory = oioidwsFactory;
        this.identityToken = identityToken;
    }

    /**
     * Checks up front the required attributes that the live token exchange reads, so a gap fails
     * at construction with a message naming the attribute rather than partway through
     * initializeFlow.
     */
    public CitizenIdentityFlow(CitizenIdentity citizen,
            String soapAction,
            Consumer<String> logger,
            Supplier<String> messageIdSupplier,
            RequestCaller caller) {
        super(citizen, logger, messageIdSupplier, caller);
        this.soapAction = soapAction;
        this.oiosamlFactory = new OIOSAMLFactory();
        // citizen.getServiceConsumer() is dereferenced here, before the checks below, so a null
        // citizen identity or service consumer ends in a plain NullPointerException without an
        // attribute name.
        this.oioidwsFactory = new OIOIDWSFactory(
                new SOSITestFederation(new Properties()),
                citizen.getServiceConsumer().getCredentialVault()
        );

        // The on-behalf-of identifier and type and the identity provider's encryption vault are
        // optional and are left unchecked here.
        requireNonNull(identity.getCitizen(), "citizen");
        requireNonNull(identity.getCitizen().getIdentifier(), "citizen identifier");
        requireNonNull(identity.getIdentityProvider(), "identity provider");
        requireNonNull(identity.getIdentityProvider().getName(), "identity provider name");
        requireNonNull(identity.getIdentityProvider().getAudience(), "identity provider audience");
        requireNonNull(identity.getIdentityProvider().getCredentialVault(), "identity provider vault");
        requireNonNull(identity.getSecurityTokenService(), "security token service");
        requireNonNull(identity.getSecurityTokenService().getUri(), "security token service uri");
        requireNonNull(identity.getServiceConsumer(), "service consumer");
        requireNonNull(identity.getServiceConsumer().getCredentialVault(), "service consumer vault");
        requireNonNull(identity.getServiceProvider(), "service provider");
        requireNonNull(identity.getServiceProvider().getAudience(), "service provider audience");
    }

    @Override
    public void initializeFlow() throws IOException {

        // A StaticIdentity's stored response is parsed in place of a live exchange, so in this
        // branch no request is built, logged or sent.
        if (identity instanceof StaticIdentity) {
            String oioBootstrapToIdentityTokenResponseXml = ((StaticIdentity) identity).getStaticIdpResponse();
            OIOBootstrapToIdentityTokenResponseModelBuilder oioBootstrapToIdentityTokenResponseModelBuilder =
                    oiosamlFactory.createOIOBootstrapToIdentityTokenResponseModelBuilder();
            OIOBootstrapToIdentityTokenResponse oioBootstrapToIdentityTokenResponse =
                    oioBootstrapToIdentityTokenResponseModelBuilder.build(XmlUtil.readXml(new Properties(), oioBootstrapToIdentityTokenResponseXml, false));

            // Detect fault
            if (oioBootstrapToIdentityTokenResponse.isFault()) {
                throw new IOException("Got fault response from "
                        + identity.getSecurityTokenService().getUri()
                        + " : "
                        + oioBootstrapToIdentityTokenResponse.getFaultString());
            }

            this.identityToken = oioBootstrapToIdentityTokenResponse.getIdentityToken();
            if (this.identityToken == null) {
                throw new IOException("Got no IDWS Token from " + identity.getSecurityTokenService().getUri());
            }

        } else {

            // Build 3BST
            OIO3BSTCitizenSAMLAssertionBuilder oio3bstCitizenSAMLAssertionBuilder = oiosamlFactory.createOIO3BSTCitizenSAMLAssertionBuilder();
            // The bootstrap assertion names the identity provider as issuer and is signed further
            // down with that provider's own vault.
            oio3bstCitizenSAMLAssertionBuilder.setIssuer(identity.getIdentityProvider().getName());
            // The name ID is the fixed CPR attribute prefix followed directly by the citizen
            // identifier; the prefix's trailing colon is the only separator.
            oio3bstCitizenSAMLAssertionBuilder.setNameId("dk:gov:saml:attribute:CprNumberIdentifier:" + identity.getCitizen().getIdentifier());
            // Holder-of-key is the service consumer's system certificate, from the same vault that
            // signs the token request below, which ties the assertion to the party presenting it.
            oio3bstCitizenSAMLAssertionBuilder.setHolderOfKeyCertificate(this.identity.getServiceConsumer().getCredentialVault().getSystemCredentialPair().getCertificate());
            oio3bstCitizenSAMLAssertionBuilder.setAudience(identity.getIdentityProvider().getAudience());
            // The assertion stays valid for 3000 seconds, which is 50 minutes; one built at
            // 10:00:00 is no longer valid from 10:50:00.
            oio3bstCitizenSAMLAssertionBuilder.setNotOnOrAfter(Date.from(Instant.now().plus(3000, ChronoUnit.SECONDS)));
            oio3bstCitizenSAMLAssertionBuilder.setSigningVault(identity.getIdentityProvider().getCredentialVault());
            oio3bstCitizenSAMLAssertionBuilder.setAssuranceLevel(AssuranceLevel.NSIS.Substantial);
            oio3bstCitizenSAMLAssertionBuilder.setCpr(identity.getCitizen().getIdentifier());

            // Build IDWS Token Request
            OIOBootstrapToIdentityTokenRequestDOMBuilder oioBootstrapToIdentityTokenRequestDOMBuilder =
                    oiosamlFactory.createOIOBootstrapToIdentityTokenRequestDOMBuilder();
            oioBootstrapToIdentityTokenRequestDOMBuilder.setOIOBootstrapToken(oio3bstCitizenSAMLAssertionBuilder.build());
            // The audience is the service provider's, not the identity provider's audience used in
            // the assertion, so the issued token targets the service that will be called.
            oioBootstrapToIdentityTokenRequestDOMBuilder.setAudience(identity.getServiceProvider().getAudience());
            oioBootstrapToIdentityTokenRequestDOMBuilder.setCPRNumberClaim(identity.getCitizen().getIdentifier());

            // OnBehalfOf
            if (identity.getCitizen().getOnBehalfOfIdentifier() != null) {
                // Maps local type names to the library's claim types: GuardianCustody becomes
                // WardCustody and PowerOfAttorney becomes Procuration, while ParentalCustody keeps
                // its name.
                switch (identity.getCitizen().getOnBehalfOfType()) {
                    case ParentalCustody:
                        oioBootstrapToIdentityTokenRequestDOMBuilder.setOnBehalfOfClaim(
                                identity.getCitizen().getOnBehalfOfIdentifier(),
                                OnBehalfOfClaim.OnBehalfOfClaimType.ParentalCustody);
                        break;
                    case GuardianCustody:
                        oioBootstrapToIdentityTokenRequestDOMBuilder.setOnBehalfOfClaim(
                                identity.getCitizen().getOnBehalfOfIdentifier(),
                                OnBehalfOfClaim.OnBehalfOfClaimType.WardCustody);
                        break;
                    case PowerOfAttorney:
                        oioBootstrapToIdentityTokenRequestDOMBuilder.setOnBehalfOfClaim(
                                identity.getCitizen().getOnBehalfOfIdentifier(),
                                OnBehalfOfClaim.OnBehalfOfClaimType.Procuration);
                        break;
                    // Any other type constant fails the whole flow rather than sending a request
                    // without the claim.
                    default:
                        throw new IllegalArgumentException("Unknown type: " + identity.getCitizen().getOnBehalfOfType());
                }
            }

            // The builder gets an encryption key, the public key of the vault's system
            // certificate, only when the identity provider has an encryption vault.
            if (this.identity.getIdentityProvider().getEncryptionVault() != null) {
                oioBootstrapToIdentityTokenRequestDOMBuilder.setEncryptionKey(
                        this.identity.getIdentityProvider().getEncryptionVault().getSystemCredentialPair().getCertificate().getPublicKey());
            }
            // The service consumer vault signs the request. It holds the certificate given as
            // holder-of-key in the assertion above.
            oioBootstrapToIdentityTokenRequestDOMBuilder.setSigningVault(identity.getServiceConsumer().getCredentialVault());

            // Hent Document
            Document oioBootstrapToIdentityTokenRequestDocument = oioBootstrapToIdentityTokenRequestDOMBuilder.build();

            // - Request Logs - XML serialization
            String oioBootstrapToIdentityTokenRequestXml =
                    XmlUtil.node2String(oioBootstrapToIdentityTokenRequestDocument, false, false);

            // - Request Logs - logging of the request
            logger.accept(oioBootstrapToIdentityTokenRequestXml);

            // Call the security token service
            String oioBootstrapToIdentityTokenResponseXml = callSecurityTokenService(
                    oioBootstrapToIdentityTokenRequestXml,
                    caller);

            OIOBootstrapToIdentityTokenResponseModelBuilder oioBootstrapToIdentityTokenResponseModelBuilder =
                    oiosamlFactory.createOIOBootstrapToIdentityTokenResponseModelBuilder();
            OIOBootstrapToIdentityTokenResponse oioBootstrapToIdentityTokenResponse =
                    oioBootstrapToIdentityTokenResponseModelBuilder.build(XmlUtil.readXml(new Properties(), oioBootstrapToIdentityTokenResponseXml, false));

            // Detect fault
            if (oioBootstrapToIdentityTokenResponse.isFault()) {
                // The fault string goes into the message, and the exception is thrown before
                // identityToken is assigned.
                throw new IOException("Got fault response from "
                        + identity.getSecurityTokenService().getUri()
                        + " : "
                        + oioBootstrapToIdentityTokenResponse.getFaultString());
            }

            // Check IdentityToken
            this.identityToken = oioBootstrapToIdentityTokenResponse.getIdentityToken();
            // identityToken is already overwritten here, so a response without a token leaves the
            // field null as well as throwing.
            if (this.identityToken == null) {
                throw new IOException("Got no IDWS Token from " + identity.getSecurityTokenService().getUri());
            }
            // A ModelException from the timestamp check is rethrown as IOException with its cause
            // kept, so all three response checks reach the caller as IOException.
            try {
                this.identityToken.validateTimestamp();
            } catch (ModelException e) {
                throw new IOException("Got invalid IDWS Token from " + identity.getSecurityTokenService().getUri(), e);
            }

        }
    }

    /**
     * Wraps the caller's body and headers in a SOAP envelope. The library enhancer then adds
     * identityToken, a fresh message ID from messageIdSupplier and the action, and signs the
     * result. identityToken must be set before this is called.
     */
    @Override
    public String buildRequest(Element body, List<Element> headers) {

        // Build Service Consumer Request
        Document serviceConsumerRequestDocument = buildIdwsSoapDocument(body, headers);

        LibertyRequestDOMEnhancer enhancer = oioidwsFactory.createRequestDOMEnhancer(serviceConsumerRequestDocument);
        enhancer.setIdentityToken(this.identityToken);
        enhancer.setWSAddressingMessageID(messageIdSupplier.get());
        if (soapAction != null) {
            enhancer.setWSAddressingAction(soapAction);
        } else {
            // Fall back to a default WS-Addressing Action when none is given
            enhancer.setWSAddressingAction("http://nspop.dk/#MandatorySoapAction");
        }
        // Signing comes after every field is set and before serialization, so the XML returned
        // below is the signed form.
        enhancer.enhanceAndSign();

        // Serialize
        String serviceConsumerRequestXml = XmlUtil.node2String(serviceConsumerRequestDocument, false, true);
        // The logged string is exactly the one returned.
        logger.accept(serviceConsumerRequestXml);
        return serviceConsumerRequestXml;
    }

    /**
     * Builds an Envelope with a Header and a Body and declares eight namespace prefixes once on
     * the envelope, so elements that use them anywhere below resolve. It then copies the supplied
     * elements in.
     */
    private static Document buildIdwsSoapDocument(Element body, List<Element> headers) {
        Document document = XmlUtil.createEmptyDocument();

        Element soapEnvelope = document.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", SOAPTags.ENVELOPE_PREFIXED);
        document.appendChild(soapEnvelope);
        // Declarations are set as attributes in the xmlns namespace, which is how DOM represents a
        // namespace declaration.
        soapEnvelope.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:soapenv", "http://schemas.xmlsoap.org/soap/envelope/");
        soapEnvelope.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ds", "http://www.w3.org/2000/09/xmldsig#");
        soapEnvelope.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:saml", "urn:oasis:names:tc:SAML:2.0:assertion");
        soapEnvelope.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        soapEnvelope.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wsse", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
        soapEnvelope.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wst", "http://schemas.xmlsoap.org/ws/2005/02/trust");
        soapEnvelope.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wsa", "http://schemas.xmlsoap.org/ws/2004/08/addressing");
        soapEnvelope.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wsu", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");

        // Header is appended before Body, the order a SOAP envelope requires. It is created even
        // when headers is empty.
        Element soapHeader = document.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", SOAPTags.HEADER_PREFIXED);
        soapEnvelope.appendChild(soapHeader);

        Element soapBody = document.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", SOAPTags.BODY_PREFIXED);
        soapEnvelope.appendChild(soapBody);

        // Insert SOAP content into the document!
        for (Element header : headers) {
            // importNode deep-copies each element into this document. Appending a node owned by
            // another document would throw a DOM WRONG_DOCUMENT_ERR, and this way the caller's
            // elements stay untouched.
            soapHeader.appendChild(document.importNode(header, true));
        }
        // The single body element becomes the only child of Body.
        soapBody.appendChild(document.importNode(body, true));

        return document;
    }
}
