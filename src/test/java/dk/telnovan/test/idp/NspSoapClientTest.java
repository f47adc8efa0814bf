package dk.telnovan.test.idp;

import dk.telnovan.test.idp.model.Identity;
import dk.telnovan.test.idp.model.IdentityProvider;
import dk.telnovan.test.idp.model.SecurityTokenService;
import dk.telnovan.test.idp.model.ServiceConsumer;
import dk.telnovan.test.idp.model.ServiceProvider;
import dk.telnovan.test.idp.builder.Builders;
import dk.sosi.seal.xml.XmlUtil;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import static dk.telnovan.test.idp.TestSupport.echo;
import static dk.telnovan.test.idp.TestSupport.organization;
import static dk.telnovan.test.idp.TestSupport.web;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NspSoapClientTest {

    @Test
    void withoutSecurityAnEnvelopeIsBuiltLoggedAndPosted() throws Exception {
        List<String> log = new ArrayList<>();
        // The logger gets one entry per message sent or received, so a call without security logs
        // the envelope and then the reply.
        try (var client = new NspSoapClient(log::add)) {
            var request = client.request(echo(), "urn:action").withoutSecurity();
            // The first argument becomes the Body and the rest become Header children, kept in
            // argument order.
            var response = request.execute("<b:ping xmlns:b=\"urn:b\"/>", "<h:one xmlns:h=\"urn:h\"/>", "<h:two xmlns:h=\"urn:h\"/>");

            assertEquals(200, response.getStatus());
            assertFalse(response.isFault());
            assertNull(response.getStatusMessage());
            String echoed = new String(response.getResponse().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(echoed.contains("<soapenv:Header><h:one xmlns:h=\"urn:h\"/><h:two xmlns:h=\"urn:h\"/></soapenv:Header>"
                    + "<soapenv:Body><b:ping xmlns:b=\"urn:b\"/></soapenv:Body>"), echoed);
            assertEquals(2, log.size());
            assertTrue(log.get(0).startsWith("<?xml") && log.get(0).contains("<b:ping"));
            // The reply is logged exactly as the caller reads it.
            assertEquals(echoed, log.get(1));

            Element body = XmlUtil.readXml(new Properties(), "<b:ping xmlns:b=\"urn:b\"/>", false).getDocumentElement();
            // A null header array is accepted and yields an empty, self-closing Header.
            assertTrue(request.build(body, (Element[]) null).contains("<soapenv:Header/><soapenv:Body><b:ping"));
        }
    }

    @Test
    void soapActionIsSentOnlyWithAnActionAndNon2xxIsAFault() throws Exception {
        try (var client = new NspSoapClient()) {
            client.request(web("/service"), "urn:action").withoutSecurity().execute("<a/>");
            // lastServiceHeaders is overwritten by every /service request, so it is read right
            // after the call it belongs to.
            assertEquals("urn:action", TestSupport.lastServiceHeaders.getFirst("SOAPAction"));

            // The query makes /service answer 500, and the null action leaves SOAPAction out. The
            // reply is returned as a fault rather than thrown.
            var response = client.request(web("/service?500"), null).withoutSecurity().execute("<a/>");
            assertNull(TestSupport.lastServiceHeaders.getFirst("SOAPAction"));
            assertTrue(response.isFault());
            assertEquals(500, response.getStatus());
            assertEquals("HTTP status 500", response.getStatusMessage());
        }
    }

    @Test
    void loggerModifierAndMessageIdsReachTheStsAndServiceCallsAndCloseClosesTheClient() throws Exception {
        List<String> log = new ArrayList<>();
        List<URI> modified = new ArrayList<>();
        HttpClient http = HttpClient.newHttpClient();
        var client = NspSoapClient.builder()
                .withLogger(log::add)
                .withHttpRequestModifier((uri, builder) -> {
                    modified.add(uri);
                    builder.header("X-Test", "modified");
                })
                .withHttpClientFactory(() -> http)
                .withMessageIdSupplier(() -> "message-1")
                .build();

        // Binding an organization identity calls the STS first, and execute then calls the
        // service. So the modifier sees the STS URI before the service URI, and the log holds four
        // entries.
        client.request(web("/service"), null).as(organization().build()).execute("<a/>");

        assertEquals(List.of(NspSecurityTokenServices.STS.test1().build().getUri(), web("/service")), modified);
        assertEquals("modified", TestSupport.lastServiceHeaders.getFirst("X-Test"));
        assertEquals(4, log.size());
        assertTrue(log.get(0).contains("RequestSecurityToken"));
        assertTrue(log.get(1).contains("RequestSecurityTokenResponse"));
        // The injected message id shows up in the service request, which is the third log entry.
        assertTrue(log.get(2).contains(">message-1<"));
        assertEquals("<ok/>", log.get(3));

        // Closed outside try-with-resources so the test can then check that the injected HTTP
        // client was shut down.
        client.close();
        assertTrue(http.isTerminated());
    }

    @Test
    void non2xxFromTheStsRaisesAndAnIdentityOfNoKnownKindIsRejected() throws Exception {
        try (var client = new NspSoapClient()) {
            URI sts = web("/service?503");
            var identity = organization().using(Builders.securityTokenService().at(sts)).build();
            // A 503 from the STS is not returned as a response but thrown from as, with a message
            // naming the STS URI and the status.
            var e = assertThrows(IOException.class, () -> client.request(echo(), null).as(identity));
            assertEquals("Got unsupported response status from " + sts + " : 503", e.getMessage());

            var unknown = new Identity() {
                public IdentityProvider getIdentityProvider() { return null; }
                public ServiceConsumer getServiceConsumer() { return null; }
                public ServiceProvider getServiceProvider() { return null; }
                public SecurityTokenService getSecurityTokenService() { return null; }
            };
            // An Identity that implements none of the known kinds fails in as with
            // ClassCastException.
            assertThrows(ClassCastException.class, () -> client.request(echo(), null).as(unknown));
        }
    }
}
