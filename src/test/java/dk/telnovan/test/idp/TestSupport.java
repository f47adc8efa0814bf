package dk.telnovan.test.idp;

import dk.telnovan.test.idp.builder.Builders;
import dk.telnovan.test.idp.builder.CitizenIdentityBuilder;
import dk.telnovan.test.idp.builder.EmployeeIdentityBuilder;
import dk.telnovan.test.idp.builder.OrganizationIdentityBuilder;
import dk.telnovan.test.idp.flow.IdentityFlow;
import dk.telnovan.test.idp.vault.RemoteCredentialVault;
import standin.StsStandIn;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.UUID;
import java.util.function.UnaryOperator;

/**
 * Shared by the tests: a loopback web server with the test keystores (/keys/…) and a service that
 * records its last request and answers with the status given as query (/service?500), and the STS
 * stand-in, which ntidp.sts.test1 points at.
 */
public final class TestSupport {
    public static final char[] PASSWORD = "Test1234".toCharArray();
    /**
     * Volatile because the server's handler thread writes it and the test thread reads it. Only
     * the last /service request is kept.
     */
    public static volatile Headers lastServiceHeaders;
    private static final HttpServer WEB;
    public static final StsStandIn STS;

    static {
        try {
            // Port 0 lets the system pick a free port, and web() reads back the one it got.
            WEB = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            WEB.createContext("/keys/", exchange -> {
                // The request path, such as /keys/test.p12, is used as the classpath resource
                // name. An unknown path gives a 404 with no body.
                try (exchange; InputStream in = TestSupport.class.getResourceAsStream(exchange.getRequestURI().getPath())) {
                    reply(exchange, in == null ? 404 : 200, in == null ? new byte[0] : in.readAllBytes());
                }
            });
            WEB.createContext("/service", exchange -> {
                try (exchange) {
                    lastServiceHeaders = exchange.getRequestHeaders();
                    String status = exchange.getRequestURI().getQuery();
                    // The query is the reply status, so /service?500 answers 500. Without a query
                    // the status is 200, and the body is always <ok/>.
                    reply(exchange, status == null ? 200 : Integer.parseInt(status), "<ok/>".getBytes());
                }
            });
            WEB.start();
            // The key is read from the classpath: a handler thread would wait for this class to load.
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(TestSupport.class.getResourceAsStream("/keys/test.p12"), PASSWORD);
            STS = new StsStandIn(0, (PrivateKey) keys.getKey("test", PASSWORD));
            // Set here so it is in place before any test builds a test1 STS URI through these
            // helpers.
            System.setProperty("ntidp.sts.test1", "http://localhost:" + STS.getPort());
        } catch (IOException | GeneralSecurityException e) {
            // Wrapped as unchecked because a static initializer cannot throw checked exceptions. A
            // failure here leaves the class unusable for every test in the JVM.
            throw new IllegalStateException(e);
        }
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, int status, byte[] body) throws IOException {
        // A length of -1 tells HttpExchange there is no body, whereas 0 would mean chunked
        // transfer of unknown length.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    public static URI web(String path) {
        return URI.create("http://localhost:" + WEB.getAddress().getPort() + path);
    }

    /** The STS stand-in's echo service. */
    public static URI echo() {
        return URI.create("http://localhost:" + STS.getPort() + "/service");
    }

    /**
     * Each call makes a new vault pointing at the test keystore served by the web server.
     */
    public static RemoteCredentialVault vault() {
        return new RemoteCredentialVault(web("/keys/test.p12"), PASSWORD, true);
    }

    /**
     * Returned unbuilt so a test can replace any part before build; a later call to the same
     * setter wins.
     */
    public static EmployeeIdentityBuilder employee() {
        return Builders.employeeIdentity()
                .verifiedBy(Builders.identityProvider().identifiedBy(vault()).named("https://idp.test"))
                .usedBy(Builders.serviceConsumer().identifiedBy(vault()).named("Test system"))
                .employedAt(Builders.organization().identifiedBy("12345678").named("Test organisation"))
                .representing(Builders.employee().identifiedBy(UUID.randomUUID()).withNationalRole("Doctor").withAuthorization("ABC12"))
                .using(NspSecurityTokenServices.BST2SOSI.test1());
    }

    public static CitizenIdentityBuilder citizen() {
        return Builders.citizenIdentity()
                .verifiedBy(Builders.identityProvider().identifiedBy(vault()).named("https://idp.test").withAudience("https://bootstrap.test"))
                .usedBy(Builders.serviceConsumer().identifiedBy(vault()))
                .consumedBy(Builders.serviceProvider().withAudience("https://service.test"))
                .representing(Builders.citizen().identifiedBy("0101011234"))
                .using(NspSecurityTokenServices.BST2IDWS.test1());
    }

    public static OrganizationIdentityBuilder organization() {
        return Builders.organizationIdentity()
                .usedBy(Builders.serviceConsumer().identifiedBy(vault()).named("Test system"))
                .representing(Builders.organization().identifiedBy("12345678").named("Test organisation"))
                .using(NspSecurityTokenServices.STS.test1());
    }

    /** Posts to the STS stand-in and hands its reply through edit, to craft STS replies. */
    public static IdentityFlow.RequestCaller sts(UnaryOperator<String> edit) {
        // A new HTTP client is made for each call and closed once the reply is read. The status is
        // not checked, so error bodies reach edit too.
        return (xml, uri) -> {
            try (HttpClient client = HttpClient.newHttpClient()) {
                return edit.apply(client.send(HttpRequest.newBuilder(uri).POST(HttpRequest.BodyPublishers.ofString(xml)).build(),
                        HttpResponse.BodyHandlers.ofString()).body());
            } catch (InterruptedException e) {
                // Interruption is rethrown as IOException so the lambda fits the RequestCaller
                // signature.
                throw new IOException(e);
            }
        };
    }
}
