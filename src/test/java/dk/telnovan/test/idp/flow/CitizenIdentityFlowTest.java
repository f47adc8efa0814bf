package dk.telnovan.test.idp.flow;

import dk.telnovan.test.idp.NspSoapClient;
import dk.telnovan.test.idp.TestSupport;
import dk.telnovan.test.idp.builder.Builders;
import dk.telnovan.test.idp.model.StaticCitizenIdentity;
import dk.sosi.seal.OIOIDWSFactory;
import dk.sosi.seal.OIOSAMLFactory;
import dk.sosi.seal.pki.SOSITestFederation;
import dk.sosi.seal.xml.XmlUtil;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import static dk.telnovan.test.idp.TestSupport.citizen;
import static dk.telnovan.test.idp.TestSupport.echo;
import static dk.telnovan.test.idp.TestSupport.employee;
import static dk.telnovan.test.idp.TestSupport.sts;
import static dk.telnovan.test.idp.TestSupport.vault;
import static dk.telnovan.test.idp.TestSupport.web;
import static dk.telnovan.test.idp.flow.EmployeeIdentityFlowTest.EXPIRED;
import static dk.telnovan.test.idp.flow.EmployeeIdentityFlowTest.base64;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CitizenIdentityFlowTest {
    /**
     * Parsed once and shared as the body for the buildRequest calls.
     */
    static final Element BODY = XmlUtil.readXml(new Properties(), "<a/>", false).getDocumentElement();

    @Test
    void eachRequestCarriesTheIdentityTokenWithTheOnBehalfOfClaimAndIsSigned() throws Exception {
        var identity = citizen().representing(Builders.citizen().identifiedBy("0101011234").parentOf("0101201234")).build();
        // A fixed message id lets the echoed envelope be matched exactly.
        try (var client = NspSoapClient.builder().withMessageIdSupplier(() -> "message-1").build()) {
            var response = client.request(echo(), "urn:action").as(identity).execute("<a/>");
            String echoed = new String(response.getResponse().readAllBytes(), StandardCharsets.UTF_8);
            for (String part : new String[] {">message-1</wsa:MessageID>", ">urn:action</wsa:Action>", "<saml:Issuer>STS stand-in</saml:Issuer>",
                    "<saml:Audience>https://service.test</saml:Audience>", "<saml:AttributeValue>0101011234</saml:AttributeValue>",
                    "<saml:AttributeValue>0101201234</saml:AttributeValue>", "<saml:AttributeValue>ParentalCustody</saml:AttributeValue>",
                    "</saml:Assertion><ds:Signature>", "<soapenv:Body wsu:Id="}) {
                assertTrue(echoed.contains(part), part);
            }
        }
    }

    @Test
    void guardianMapsToWardCustodyAndPowerOfAttorneyToProcuration() throws Exception {
        // Map order is unspecified, but each entry runs on its own with a fresh request list.
        var relations = Map.of(Builders.citizen().identifiedBy("0101011234").guardianOf("ward"), "WardCustody",
                Builders.citizen().identifiedBy("0101011234").actingOnBehalfOf("principal"), "Procuration");
        for (var relation : relations.entrySet()) {
            List<String> requests = new ArrayList<>();
            // ArrayList.add returns true, so the caller records the STS request and forwards it
            // unchanged.
            new CitizenIdentityFlow(citizen().representing(relation.getKey()).build(), null, s -> {}, () -> "id",
                    (xml, uri) -> sts(r -> r).apply(requests.add(xml) ? xml : null, uri)).initializeFlow();
            // The STS request names the relation differently from the model: GuardianCustody is
            // sent as WardCustody and PowerOfAttorney as Procuration.
            assertTrue(requests.get(0).contains("<saml:AttributeValue>" + relation.getValue() + "</saml:AttributeValue>"));
        }
    }

    @Test
    void withAnEncryptionVaultTheBootstrapAssertionTravelsEncrypted() throws Exception {
        var provider = Builders.identityProvider().identifiedBy(vault()).encryptedBy(vault()).named("https://idp.test").withAudience("https://bootstrap.test");
        List<String> requests = new ArrayList<>();
        // One caller records the STS requests of both flows below.
        IdentityFlow.RequestCaller caller = (xml, uri) -> sts(r -> r).apply(requests.add(xml) ? xml : null, uri);
        new CitizenIdentityFlow(citizen().verifiedBy(provider).build(), null, s -> {}, () -> "id", caller).initializeFlow();
        new EmployeeIdentityFlow(employee().verifiedBy(provider).build(), s -> {}, () -> "id", caller).initializeFlow();
        // Every STS request carries the assertion only as EncryptedData, never as a plain
        // saml:Assertion.
        for (String request : requests) {
            assertTrue(request.contains("<xenc:EncryptedData"));
            assertFalse(request.contains("<saml:Assertion"));
        }
    }

    @Test
    void anStsFaultAReplyWithoutATokenAndAnOutOfTimeTokenRaise() throws Exception {
        URI sts = citizen().build().getSecurityTokenService().getUri();
        try (var client = new NspSoapClient()) {
            var nobody = citizen().representing(Builders.citizen().identifiedBy("")).build();
            var e = assertThrows(IOException.class, () -> client.request(echo(), null).as(nobody));
            assertEquals("Got fault response from " + sts + " : Missing CPR number claim", e.getMessage());
        }
        // With (?s) the greedy pattern spans lines and removes everything from the first opening
        // token element to the last closing one.
        var e = assertThrows(IOException.class, () -> new CitizenIdentityFlow(citizen().build(), null, s -> {}, () -> "id",
                sts(r -> r.replaceAll("(?s)<wst:RequestedSecurityToken.*</wst:RequestedSecurityToken>", ""))).initializeFlow());
        assertEquals("Got no IDWS Token from " + sts, e.getMessage());

        // Only the first NotOnOrAfter is moved into the past, and that is enough for the flow to
        // reject the token.
        e = assertThrows(IOException.class, () -> new CitizenIdentityFlow(citizen().build(), null, s -> {}, () -> "id",
                sts(r -> r.replaceFirst("NotOnOrAfter=\"[^\"]+\"", EXPIRED))).initializeFlow());
        assertEquals("Got invalid IDWS Token from " + sts, e.getMessage());
    }

    @Test
    void withoutAnActionTheDefaultActionIsUsedAndAStoredTokenIsNotTimed() throws Exception {
        // A one-element array lets the lambda hand out the reply it captured.
        String[] reply = new String[1];
        new CitizenIdentityFlow(citizen().build(), null, s -> {}, () -> "id", (xml, uri) -> reply[0] = sts(r -> r).apply(xml, uri)).initializeFlow();
        // This STS answers 500, so any call to it would fail; the test passing proves a stored
        // token never reaches the STS.
        var unreachable = citizen().using(Builders.securityTokenService().at(web("/service?500"))).build();
        var stored = new StaticCitizenIdentity(unreachable, base64(reply[0].replaceFirst("NotOnOrAfter=\"[^\"]+\"", EXPIRED)));

        // A null caller is enough because a stored token needs no STS exchange. Its expired time
        // is kept, not checked.
        var flow = new CitizenIdentityFlow(stored, null, s -> {}, () -> "id", null);
        flow.initializeFlow();
        String request = flow.buildRequest(BODY, List.of());
        // Without an action the flow falls back to this default action.
        assertTrue(request.contains(">http://nspop.dk/#MandatorySoapAction</wsa:Action>"));
        assertTrue(request.contains(EXPIRED));
    }

    @Test
    void aSubclassHoldingATokenSignsRequestsWithoutInitializing() throws Exception {
        var source = new CitizenIdentityFlow(citizen().build(), null, s -> {}, () -> "id", sts(r -> r));
        source.initializeFlow();
        var factory = new OIOIDWSFactory(new SOSITestFederation(new Properties()), TestSupport.vault());
        // Built from the source flow's token and given both factories, this flow signs requests
        // without any initializeFlow call.
        var flow = new CitizenIdentityFlow(source.identityToken, "urn:action", s -> {}, () -> "message-1", null, new OIOSAMLFactory(), factory) {
        };
        String request = flow.buildRequest(BODY, List.of());
        for (String part : new String[] {">message-1</wsa:MessageID>", ">urn:action</wsa:Action>", "<saml:Issuer>STS stand-in</saml:Issuer>", "<ds:Signature>"}) {
            assertTrue(request.contains(part), part);
        }
    }
}
