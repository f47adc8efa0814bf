/*
 * Gets a DGWS system ID card for an organization and attaches it to outgoing SOAP requests. The
 * constructor builds a SEAL factory over the service consumer's credential vault and checks the
 * identity's required values. initializeFlow then stores a system ID card. For static identities
 * the card is parsed from a recorded STS response; otherwise a card built here is sent to the
 * security token service and the card it returns is kept. buildRequest wraps each body in a SEAL
 * request carrying that stored card, so initializeFlow must run first.
 */
package dk.telnovan.test.idp.flow;

import dk.telnovan.test.idp.model.OrganizationIdentity;
import dk.telnovan.test.idp.model.StaticIdentity;
import dk.sosi.seal.SOSIFactory;
import dk.sosi.seal.model.AuthenticationLevel;
import dk.sosi.seal.model.CareProvider;
import dk.sosi.seal.model.IDCard;
import dk.sosi.seal.model.Request;
import dk.sosi.seal.model.SecurityTokenRequest;
import dk.sosi.seal.model.SecurityTokenResponse;
import dk.sosi.seal.model.SystemIDCard;
import dk.sosi.seal.pki.SOSITestFederation;
import dk.sosi.seal.xml.XmlUtil;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class OrganizationIdentityFlow extends IdentityFlow<OrganizationIdentity> {

   /**
    * Built once per flow over a SEAL test federation and the consumer's vault, and used to create
    * and parse every SEAL message in this class.
    */
   protected final SOSIFactory sosiFactory;

   /**
    * Written only by initializeFlow and read by buildRequest for every request.
    */
   protected SystemIDCard systemIDCard;

   public OrganizationIdentityFlow(OrganizationIdentity organization, Consumer<String> logger, Supplier<String> messageIdSupplier, RequestCaller caller) {
      super(organization, logger, messageIdSupplier, caller);
      sosiFactory = new SOSIFactory(new SOSITestFederation(new Properties()), organization.getServiceConsumer().getCredentialVault(), new Properties());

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
      // A static identity carries a recorded STS response, so no request is sent. The decoded text
      // goes through the same fault and missing-card checks as a live response.
      if(identity instanceof StaticIdentity) {
         String securityTokenResponseXml = ((StaticIdentity)identity).getStaticIdpResponse();
         SecurityTokenResponse securityTokenResponse = sosiFactory.deserializeSecurityTokenResponse(securityTokenResponseXml);
         // A SOAP fault from the STS becomes an IOException naming the STS URI and the fault
         // string.
         if (securityTokenResponse.isFault()) {
            throw new IOException("Got fault response from " + identity.getSecurityTokenService().getUri() + " : " + securityTokenResponse.getFaultString());
         }
         IDCard idCard = securityTokenResponse.getIDCard();
         if (idCard == null) {
            throw new IOException("Got no DGWS Token from " + identity.getSecurityTokenService().getUri());
         }
         // The cast throws ClassCastException if the returned card is not a system card.
         systemIDCard = (SystemIDCard) idCard;

      } else {
         X509Certificate certificate = identity.getServiceConsumer().getCredentialVault().getSystemCredentialPair().getCertificate();
         // The organization is named by its identifier under the medcom:cvrnumber type, together
         // with its name.
         CareProvider careProvider = new CareProvider("medcom:cvrnumber", identity.getOrganization().getIdentifier(), identity.getOrganization().getName());
         // This card is built at the VOCES trusted-system level with the consumer's system
         // certificate and only goes into the STS request. The card later used for service calls
         // is the one the STS returns.
         SystemIDCard selfSignedSystemIdCard = sosiFactory.createNewSystemIDCard(identity.getServiceConsumer().getName(), careProvider, AuthenticationLevel.VOCES_TRUSTED_SYSTEM, null, null, certificate, null);
         SecurityTokenRequest securityTokenRequest = sosiFactory.createNewSecurityTokenRequest();
         securityTokenRequest.setIDCard(selfSignedSystemIdCard);
         Document securityTokenRequestDocument = securityTokenRequest.serialize2DOMDocument();
         String securityTokenRequestXml = XmlUtil.node2String(securityTokenRequestDocument, false, true);
         // The request XML is logged before it is sent.
         logger.accept(securityTokenRequestXml);
         String securityTokenResponseXml = callSecurityTokenService(securityTokenRequestXml, caller);
         SecurityTokenResponse securityTokenResponse = sosiFactory.deserializeSecurityTokenResponse(securityTokenResponseXml);
         if (securityTokenResponse.isFault()) {
            throw new IOException("Got fault response from " + identity.getSecurityTokenService().getUri() + " : " + securityTokenResponse.getFaultString());
         }
         IDCard idCard = securityTokenResponse.getIDCard();
         if (idCard == null) {
            throw new IOException("Got no DGWS Token from " + identity.getSecurityTokenService().getUri());
         }
         systemIDCard = (SystemIDCard) idCard;
         // systemIDCard is already assigned when this time check fails, so a failed call still
         // leaves that card in the field.
         if (!systemIDCard.isValidInTime()) {
            throw new IOException("Got invalid DGWS Token from " + identity.getSecurityTokenService().getUri());
         }
      }
   }

   @Override
   public String buildRequest(Element body, List<Element> headers) {
      // Each request gets a fresh random UUID as the factory's second argument. Its message ID is
      // then overwritten from messageIdSupplier.
      Request serviceConsumerRequest = sosiFactory.createNewRequest(false, UUID.randomUUID().toString());
      serviceConsumerRequest.setMessageID(messageIdSupplier.get());
      serviceConsumerRequest.setIDCard(systemIDCard);
      serviceConsumerRequest.setBody(body);
      for (Element header : headers) {
         // Headers are added in list order as non-SOSI headers; an empty list adds none.
         serviceConsumerRequest.addNonSOSIHeader(header);
      }
      Document serviceConsumerRequestDocument = serviceConsumerRequest.serialize2DOMDocument();
      String serviceConsumerRequestXml = XmlUtil.node2String(serviceConsumerRequestDocument, false, true);
      logger.accept(serviceConsumerRequestXml);
      return serviceConsumerRequestXml;
   }
}
