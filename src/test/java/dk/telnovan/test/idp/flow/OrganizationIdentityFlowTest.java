package dk.telnovan.test.idp.flow;

import dk.telnovan.test.idp.NspSoapClient;
import dk.telnovan.test.idp.builder.Builders;
import dk.telnovan.test.idp.model.StaticOrganizationIdentity;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import static dk.telnovan.test.idp.TestSupport.echo;
import static dk.telnovan.test.idp.TestSupport.organization;
import static dk.telnovan.test.idp.TestSupport.sts;
import static dk.telnovan.test.idp.TestSupport.web;
import static dk.telnovan.test.idp.flow.EmployeeIdentityFlowTest.EXPIRED;
import static dk.telnovan.test.idp.flow.EmployeeIdentityFlowTest.base64;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OrganizationIdentityFlowTest {

    @Test
    void aSelfSignedSystemIdCardIsExchangedAndTheIssuedCardCarriedOnEachRequest() throws Exception {
        String[] stsRequest = new String[1];
        var flow = new OrganizationIdentityFlow(organization().build(), s -> {}, () -> "message-1",
                (xml, uri) -> sts(r -> r).apply(stsRequest[0] = xml, uri));
        flow.initializeFlow();
        // The card sent to the STS is issued by the IT system itself and signed right after the
        // issuer.
        assertTrue(stsRequest[0].contains("<saml:Issuer>Test system</saml:Issuer><ds:Signature"), stsRequest[0]);

        try (var client = new NspSoapClient()) {
            // A second run goes through the client, which binds the identity and calls the echo
            // service.
            var response = client.request(echo(), null).as(organization().build()).execute("<a/>");
            String echoed = new String(response.getResponse().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(echoed.contains("<saml:Issuer>STS stand-in</saml:Issuer>"), echoed);
            // The expected attributes are the fixed values system and VOCES_TRUSTED_SYSTEM, plus
            // the system name, organization id and organization name from
            // TestSupport.organization.
            for (String value : new String[] {"system", "VOCES_TRUSTED_SYSTEM", "Test system", "12345678", "Test organisation"}) {
                assertTrue(echoed.contains("<saml:AttributeValue>" + value + "</saml:AttributeValue>"), value);
            }
        }
    }

    @Test
    void anStsFaultAReplyWithoutACardAndAnOutOfTimeCardRaiseButAStoredCardIsNotTimed() throws Exception {
        URI sts = organization().build().getSecurityTokenService().getUri();
        var nameless = organization().usedBy(Builders.serviceConsumer().identifiedBy(dk.telnovan.test.idp.TestSupport.vault()).named("")).build();
        var e = assertThrows(IOException.class, () -> new OrganizationIdentityFlow(nameless, s -> {}, () -> "id", sts(r -> r)).initializeFlow());
        assertEquals("Got fault response from " + sts + " : Missing IT system name", e.getMessage());

        e = assertThrows(IOException.class, () -> new OrganizationIdentityFlow(organization().build(), s -> {}, () -> "id",
                sts(r -> r.replaceAll("(?s)<wst:RequestedSecurityToken.*</wst:RequestedSecurityToken>", ""))).initializeFlow());
        assertEquals("Got no DGWS Token from " + sts, e.getMessage());

        String[] expired = new String[1];
        // The edit keeps the out-of-time reply even though the flow rejects it, so the reply can
        // be replayed as a stored card below.
        e = assertThrows(IOException.class, () -> new OrganizationIdentityFlow(organization().build(), s -> {}, () -> "id",
                sts(r -> expired[0] = r.replaceFirst("NotOnOrAfter=\"[^\"]+\"", EXPIRED))).initializeFlow());
        assertEquals("Got invalid DGWS Token from " + sts, e.getMessage());

        // This STS answers 500, so success shows the stored card is used without an STS call or a
        // time check.
        var unreachable = organization().using(Builders.securityTokenService().at(web("/service?500"))).build();
        try (var client = new NspSoapClient()) {
            var response = client.request(echo(), null).as(new StaticOrganizationIdentity(unreachable, base64(expired[0]))).execute("<a/>");
            assertTrue(new String(response.getResponse().readAllBytes(), StandardCharsets.UTF_8).contains(EXPIRED));
        }
    }
}
