/*
 * Gets a DGWS ID card for an employee and uses it to build service requests. initializeFlow either
 * parses a stored security token service response from a StaticIdentity, or builds a holder-of-key
 * bootstrap assertion for the employee and exchanges it at the security token service through the
 * inherited caller. The returned card is kept in userIDCard after fault and presence checks; the
 * live branch also checks its time validity. buildRequest places that card in a request created by
 * sosiFactory, together with the caller's body and headers, so initializeFlow must succeed before
 * buildRequest is called.
 */
package dk.telnovan.test.idp.flow;

import dk.telnovan.test.idp.model.EmployeeIdentity;
import dk.telnovan.test.idp.model.StaticIdentity;
import dk.sosi.seal.OIOSAMLFactory;
import dk.sosi.seal.SOSIFactory;
import dk.sosi.seal.model.AssuranceLevel;
import dk.sosi.seal.model.IDCard;
import dk.sosi.seal.model.OIOBSTSAMLAssertion;
import dk.sosi.seal.model.OIOBSTSAMLAssertionToIDCardResponse;
import dk.sosi.seal.model.OIOH3BSTSAMLAssertionBuilder;
import dk.sosi.seal.model.Request;
import dk.sosi.seal.model.UserIDCard;
import dk.sosi.seal.model.dombuilders.OIOBSTSAMLAssertionToIDCardRequestDOMBuilder;
import dk.sosi.seal.modelbuilders.OIOBSTSAMLAssertionToIDCardResponseModelBuilder;
import dk.sosi.seal.pki.SOSITestFederation;
import dk.sosi.seal.xml.XmlUtil;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EmployeeIdentityFlow extends IdentityFlow<EmployeeIdentity> {

    protected final OIOSAMLFactory oiosamlFactory;
    /**
     * Creates the outgoing requests in buildRequest. It is set up over a SOSITestFederation with
     * empty properties.
     */
    protected final SOSIFactory sosiFactory;

    /**
     * Card placed in each request and null until initializeFlow succeeds. A fault leaves the
     * previous card in place, but a live response that fails the time check has already replaced
     * it.
     */
    protected UserIDCard userIDCard;

    /**
     * Both factories are built before any identity getter runs, so each missing attribute below
     * fails with a message naming it. A null employee identity fails at the first check with a
     * plain NullPointerException.
     */
    public EmployeeIdentityFlow(EmployeeIdentity employee,
                                Consumer<String> logger,
                                Supplier<String> messageIdSupplier,
                                RequestCaller caller) {
        super(employee, logger, messageIdSupplier, caller);
        this.oiosamlFactory = new OIOSAMLFactory();
        this.sosiFactory = new SOSIFactory(new SOSITestFederation(new Properties()), new Properties());

        // The authorization code, national role and the identity provider's encryption vault are
        // not checked here. The first two are passed on as they are, and the vault is used only
        // when present.
        requireNonNull(identity.getEmployee(), "employee");
        requireNonNull(identity.getEmployee().getUuid(), "employee uuid");
        requireNonNull(identity.getIdentityProvider(), "identity provider");
        requireNonNull(identity.getIdentityProvider().getName(), "identity provider name");
        requireNonNull(identity.getIdentityProvider().getCredentialVault(), "identity provider vault");
        requireNonNull(identity.getOrganization(), "organization");
        requireNonNull(identity.getOrganization().getIdentifier(), "organization identifier");
        requireNonNull(identity.getOrganization().getName(), "organization name");
        requireNonNull(identity.getSecurityTokenService(), "security token service");
        requireNonNull(identity.getSecurityTokenService().getUri(), "security token service uri");
        requireNonNull(identity.getServiceConsumer(), "service consumer");
        requireNonNull(identity.getServiceConsumer().getName(), "service consumer name");
        requireNonNull(identity.getServiceConsumer().getCredentialVault(), "service consumer vault");
    }

    @Override
    public void initializeFlow() throws IOException {

        // A StaticIdentity's stored response is parsed in place of a live exchange, with the same
        // fault and presence checks but no request sent.
        if (identity instanceof StaticIdentity) {
            String oiobstsamlAssertionToIDCardResponseXml = ((StaticIdentity) identity).getStaticIdpResponse();
            OIOBSTSAMLAssertionToIDCardResponseModelBuilder oiobstsamlAssertionToIDCardResponseModelBuilder =
                    oiosamlFactory.createOIOBSTSAMLAssertionToIDCardResponseModelBuilder();
            OIOBSTSAMLAssertionToIDCardResponse oiobstsamlAssertionToIDCardResponse =
                    oiobstsamlAssertionToIDCardResponseModelBuilder.build(XmlUtil.readXml(new Properties(), oiobstsamlAssertionToIDCardResponseXml, false));


            // Detect fault
            if (oiobstsamlAssertionToIDCardResponse.isFault()) {
                throw new IOException("Got fault response from "
                        + identity.getSecurityTokenService().getUri()
                        + " : "
                        + oiobstsamlAssertionToIDCardResponse.getFaultString());
            }

            IDCard idCard = oiobstsamlAssertionToIDCardResponse.getIDCard();
            if (idCard == null) {
                throw new IOException("Got no DGWS Token from " + identity.getSecurityTokenService().getUri());
            }
            // The cast assumes a user ID card; a response carrying another IDCard subtype fails
            // here with ClassCastException.
            this.userIDCard = (UserIDCard) idCard;
        } else {
            // Build H3BST
            OIOH3BSTSAMLAssertionBuilder assertionBuilder = oiosamlFactory.createOIOH3BSTSAMLAssertionBuilder();
            assertionBuilder.setIssuer(identity.getIdentityProvider().getName());
            // The same urn:uuid form of the employee uuid is used for the name ID and for the uuid
            // attribute set below.
            assertionBuilder.setNameId("urn:uuid:" + identity.getEmployee().getUuid());
            assertionBuilder.setHolderOfKeyCertificate(identity.getServiceConsumer().getCredentialVault().getSystemCredentialPair().getCertificate());
            assertionBuilder.setAudience("https://sts.sosi.dk/");
            // The assertion is valid for only 30 seconds, so it must be exchanged at once; one
            // built at 10:00:00 is unusable from 10:00:30.
            assertionBuilder.setNotOnOrAfter(Date.from(Instant.now().plus(30, ChronoUnit.SECONDS)));
            assertionBuilder.setSigningVault(identity.getIdentityProvider().getCredentialVault());
            assertionBuilder.setAssuranceLevel(AssuranceLevel.NSIS.High);
            assertionBuilder.setUuid("urn:uuid:" + identity.getEmployee().getUuid());
            assertionBuilder.setCvr(identity.getOrganization().getIdentifier());
            assertionBuilder.setOrganizationName(identity.getOrganization().getName());

            // Build DGWS Token Request
            OIOBSTSAMLAssertion oiobstsamlAssertion = assertionBuilder.build();
            OIOBSTSAMLAssertionToIDCardRequestDOMBuilder oiobstsamlAssertionToIDCardRequestDOMBuilder =
                    oiosamlFactory.createOIOBSTSAMLAssertionToIDCardRequestDOMBuilder();
            // The service consumer vault signs the request, and it also holds the holder-of-key
            // certificate named in the assertion.
            oiobstsamlAssertionToIDCardRequestDOMBuilder.setSigningVault(this.identity.getServiceConsumer().getCredentialVault());
            // The builder gets an encryption key only when the identity provider has an encryption
            // vault.
            if (this.identity.getIdentityProvider().getEncryptionVault() != null) {
                oiobstsamlAssertionToIDCardRequestDOMBuilder.setEncryptionKey(
                        this.identity.getIdentityProvider().getEncryptionVault().getSystemCredentialPair().getCertificate().getPublicKey());
            }
            oiobstsamlAssertionToIDCardRequestDOMBuilder.setOIOBSTSAMLAssertion(oiobstsamlAssertion);
            oiobstsamlAssertionToIDCardRequestDOMBuilder.setAudience("https://audience.nspop.dk/dgws");
            // The service consumer's name is sent as the IT system name.
            oiobstsamlAssertionToIDCardRequestDOMBuilder.setITSystemName(identity.getServiceConsumer().getName());
            // The subject name ID is read back from the built assertion rather than built a second
            // time.
            oiobstsamlAssertionToIDCardRequestDOMBuilder.setSubjectNameID(oiobstsamlAssertion.getSubjectNameID());
            // The authorization code and national role come straight from the employee and were
            // not checked in the constructor.
            oiobstsamlAssertionToIDCardRequestDOMBuilder.setUserAuthorizationCode(this.identity.getEmployee().getAuthorizationCode());
            oiobstsamlAssertionToIDCardRequestDOMBuilder.setUserRole(this.identity.getEmployee().getNationalRole());

            // Hent Document
            Document oiobstsamlAssertionToIDCardRequestDocument = oiobstsamlAssertionToIDCardRequestDOMBuilder.build();

            // - Request Logs - XML serialization
            String oiobstsamlAssertionToIDCardRequestXml =
                    XmlUtil.node2String(oiobstsamlAssertionToIDCardRequestDocument, false, false);

            // - Request Logs - logging of the request
            logger.accept(oiobstsamlAssertionToIDCardRequestXml);

            // Call the security token service
            String oiobstsamlAssertionToIDCardResponseXml = callSecurityTokenService(
                    oiobstsamlAssertionToIDCardRequestXml,
                    caller);

            OIOBSTSAMLAssertionToIDCardResponseModelBuilder oiobstsamlAssertionToIDCardResponseModelBuilder =
                    oiosamlFactory.createOIOBSTSAMLAssertionToIDCardResponseModelBuilder();
            OIOBSTSAMLAssertionToIDCardResponse oiobstsamlAssertionToIDCardResponse =
                    oiobstsamlAssertionToIDCardResponseModelBuilder.build(XmlUtil.readXml(new Properties(), oiobstsamlAssertionToIDCardResponseXml, false));


            // Detect fault
            if (oiobstsamlAssertionToIDCardResponse.isFault()) {
                throw new IOException("Got fault response from "
                        + identity.getSecurityTokenService().getUri()
                        + " : "
                        + oiobstsamlAssertionToIDCardResponse.getFaultString());
            }

            IDCard idCard = oiobstsamlAssertionToIDCardResponse.getIDCard();
            if (idCard == null) {
                throw new IOException("Got no DGWS Token from " + identity.getSecurityTokenService().getUri());
            }
            // The same cast as in the static branch; a card of another subtype fails here with
            // ClassCastException.
            this.userIDCard = (UserIDCard) idCard;

            // Time validity is checked only after the card has been stored in userIDCard.
            if (!this.userIDCard.isValidInTime()) {
                throw new IOException("Got invalid DGWS Token from " + identity.getSecurityTokenService().getUri());
            }
        }
    }

    /**
     * Needs userIDCard from initializeFlow. The request is created with a random UUID string as
     * its second argument, then given a message ID from messageIdSupplier, the card, the body and
     * the headers, and is serialized to DOM before it becomes the logged and returned XML.
     */
    @Override
    public String buildRequest(Element body, List<Element> headers) {
        // Build Service Consumer Request
        Request serviceConsumerRequest = sosiFactory.createNewRequest(false, UUID.randomUUID().toString());
        serviceConsumerRequest.setMessageID(messageIdSupplier.get());
        serviceConsumerRequest.setIDCard(userIDCard);
        serviceConsumerRequest.setBody(body);
        for (Element header : headers) {
            // Each caller header is added as a non-SOSI header, one call per element in the list.
            serviceConsumerRequest.addNonSOSIHeader(header);
        }
        Document serviceConsumerRequestDocument = serviceConsumerRequest.serialize2DOMDocument();

        // Serialize
        String serviceConsumerRequestXml = XmlUtil.node2String(serviceConsumerRequestDocument, false, true);
        logger.accept(serviceConsumerRequestXml);
        return serviceConsumerRequestXml;
    }
}
