package dk.telnovan.test.idp.flow;

import dk.telnovan.test.idp.NspSoapClient;
import dk.telnovan.test.idp.builder.Builders;
import dk.telnovan.test.idp.model.EmployeeIdentity;
import dk.telnovan.test.idp.model.StaticEmployeeIdentity;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static dk.telnovan.test.idp.TestSupport.echo;
import static dk.telnovan.test.idp.TestSupport.employee;
import static dk.telnovan.test.idp.TestSupport.sts;
import static dk.telnovan.test.idp.TestSupport.web;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EmployeeIdentityFlowTest {
    /**
     * Replaces the first NotOnOrAfter in a reply to make the token out of time.
     */
    static final String EXPIRED = "NotOnOrAfter=\"2000-01-01T00:00:00Z\"";

    @Test
    void eachRequestCarriesTheUserIdCardThatTheStsIssuedForTheEmployee() throws Exception {
        var uuid = UUID.randomUUID();
        var identity = employee().representing(Builders.employee().identifiedBy(uuid).withNationalRole("Doctor").withAuthorization("ABC12")).build();
        try (var client = new NspSoapClient()) {
            var response = client.request(echo(), "urn:action").as(identity).execute("<a/>");
            String echoed = new String(response.getResponse().readAllBytes(), StandardCharsets.UTF_8);
            // The subject is the employee UUID written as a urn:uuid name.
            assertTrue(echoed.contains("<saml:Issuer>STS stand-in</saml:Issuer><saml:Subject><saml:NameID>urn:uuid:" + uuid), echoed);
            // The expected attribute values are the fixed value user, plus the role,
            // authorization, system name, organization id and organization name from
            // TestSupport.employee.
            for (String value : new String[] {"user", "Doctor", "ABC12", "Test system", "12345678", "Test organisation"}) {
                assertTrue(echoed.contains("<saml:AttributeValue>" + value + "</saml:AttributeValue>"), value);
            }
        }
    }

    @Test
    void aMissingAttributeFailsFastWithItsName() {
        var identity = employee().employedAt(Builders.organization().identifiedBy("12345678")).build();
        // A null organization name fails in the constructor, before any STS call, with a message
        // naming the attribute.
        var e = assertThrows(NullPointerException.class, () -> new EmployeeIdentityFlow(identity, s -> {}, () -> "id", null));
        assertEquals("Missing identity attribute: organization name", e.getMessage());
    }

    @Test
    void anStsFaultAReplyWithoutACardAndAnOutOfTimeCardRaise() {
        URI sts = employee().build().getSecurityTokenService().getUri();
        var nameless = employee().employedAt(Builders.organization().identifiedBy("12345678").named("")).build();
        var e = assertThrows(IOException.class, () -> new EmployeeIdentityFlow(nameless, s -> {}, () -> "id", sts(r -> r)).initializeFlow());
        assertEquals("Got fault response from " + sts + " : Missing organization name attribute", e.getMessage());

        e = assertThrows(IOException.class, () -> new EmployeeIdentityFlow(employee().build(), s -> {}, () -> "id",
                sts(r -> r.replaceAll("(?s)<wst:RequestedSecurityToken.*</wst:RequestedSecurityToken>", ""))).initializeFlow());
        // The employee flow names its token DGWS, where the citizen flow says IDWS.
        assertEquals("Got no DGWS Token from " + sts, e.getMessage());

        e = assertThrows(IOException.class, () -> new EmployeeIdentityFlow(employee().build(), s -> {}, () -> "id",
                sts(r -> r.replaceFirst("NotOnOrAfter=\"[^\"]+\"", EXPIRED))).initializeFlow());
        assertEquals("Got invalid DGWS Token from " + sts, e.getMessage());
    }

    @Test
    void aStoredStsResponseIsReplayedWithoutCallingTheStsOrCheckingTime() throws Exception {
        String[] reply = new String[1];
        // A real reply is captured once to serve as the stored reply below.
        new EmployeeIdentityFlow(employee().build(), s -> {}, () -> "id", (xml, uri) -> reply[0] = sts(r -> r).apply(xml, uri)).initializeFlow();
        String expired = reply[0].replaceFirst("NotOnOrAfter=\"[^\"]+\"", EXPIRED);
        EmployeeIdentity unreachable = employee().using(Builders.securityTokenService().at(web("/service?500"))).build();

        try (var client = new NspSoapClient()) {
            // The stored reply is used although it is out of time and its STS answers 500. So a
            // stored reply is neither timed nor fetched.
            var response = client.request(echo(), null).as(new StaticEmployeeIdentity(unreachable, base64(expired))).execute("<a/>");
            String echoed = new String(response.getResponse().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(echoed.contains(EXPIRED), echoed);

            String fault = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><s:Fault>"
                    + "<faultcode>s:Server</faultcode><faultstring>Stored fault</faultstring></s:Fault></s:Body></s:Envelope>";
            var e = assertThrows(IOException.class, () -> client.request(echo(), null).as(new StaticEmployeeIdentity(unreachable, base64(fault))));
            // A stored fault is reported like a live one, naming the identity's STS URI.
            assertEquals("Got fault response from " + web("/service?500") + " : Stored fault", e.getMessage());

            // A reply with an empty Body has no token.
            String empty = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body/></s:Envelope>";
            e = assertThrows(IOException.class, () -> client.request(echo(), null).as(new StaticEmployeeIdentity(unreachable, base64(empty))));
            assertEquals("Got no DGWS Token from " + web("/service?500"), e.getMessage());
        }
    }

    /**
     * Base64 of the UTF-8 bytes, which is the form the static identities take their stored reply
     * in.
     */
    static String base64(String xml) {
        return Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8));
    }
}
