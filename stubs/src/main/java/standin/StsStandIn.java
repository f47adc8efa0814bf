/*
 * Stand-in for the platform's Security Token Service and the service behind it, neither of which
 * can be had here. A plain HTTP server on loopback that answers
 *   /sts/services/BST2SOSI                 with a DGWS user ID card for the employee's bootstrap assertion,
 *   /sts/services/Bst2Idws                 with an identity token for the citizen's bootstrap assertion,
 *   /sts/services/NewSecurityTokenService  with a system ID card for the system ID card it was sent,
 * and any other path as the service: a SOAP envelope that echoes the request. Every token is
 * computed from the request and valid from now; a request it cannot use gets a SOAP fault naming
 * what is wrong. It checks no signatures and signs nothing. An encrypted bootstrap assertion is
 * decrypted with the key of the keystore given at start, if any.
 *
 * Usage: StsStandIn <port> [<keystore> <password>]
 */
package standin;

import dk.sosi.seal.xml.XmlUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.crypto.dsig.XMLSignature;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Answers each POST by its path, turning any parse error or missing field into a soapenv:Client
 * fault sent with HTTP 200, and any other method into a bare 405. Every issued token has the fixed
 * issuer name and lasts eight hours from the request, whatever lifetime the request asks for. It
 * takes the holder-of-key certificate straight from the source assertion. When the keystore holds
 * several key entries, the last alias listed supplies the decryption key.
 */
public final class StsStandIn implements AutoCloseable {
    private static final String ISSUER = "STS stand-in";

    private final HttpServer server;
    private final PrivateKey decryptionKey;

    /** Starts listening on the loopback port (0 picks a free one). The key may be null. */
    public StsStandIn(int port, PrivateKey decryptionKey) throws IOException {
        this.decryptionKey = decryptionKey;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1 && args.length != 3) {
            System.err.println("usage: StsStandIn <port> [<keystore> <password>]");
            System.exit(1);
        }
        PrivateKey key = null;
        if (args.length == 3) {
            KeyStore keyStore = KeyStore.getInstance(new File(args[1]), args[2].toCharArray());
            for (String alias : Collections.list(keyStore.aliases())) {
                if (keyStore.isKeyEntry(alias)) {
                    key = (PrivateKey) keyStore.getKey(alias, args[2].toCharArray());
                }
            }
        }
        StsStandIn sts = new StsStandIn(Integer.parseInt(args[0]), key);
        System.out.println("STS stand-in listening on http://localhost:" + sts.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Document reply;
            try {
                reply = answer(exchange.getRequestURI().getPath(), XmlUtil.readXml(new Properties(), request, false));
            } catch (RuntimeException e) {
                reply = Dom.fault("soapenv:Client", e.getMessage());
            }
            byte[] bytes = XmlUtil.node2String(reply, false, true).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
    }

    private Document answer(String path, Document request) {
        return switch (path) {
            case "/sts/services/BST2SOSI" -> userIDCard(request);
            case "/sts/services/Bst2Idws" -> identityToken(request);
            case "/sts/services/NewSecurityTokenService" -> systemIDCard(request);
            default -> {
                Document reply = Dom.envelope();
                Dom.first(reply, Dom.SOAP, "Body").appendChild(reply.importNode(request.getDocumentElement(), true));
                yield reply;
            }
        };
    }

    private Document userIDCard(Document request) {
        Element tokenRequest = required(Dom.first(request, Dom.WST, "RequestSecurityToken"), "RequestSecurityToken");
        Element bootstrap = bootstrap(tokenRequest);
        Map<String, String> claims = Dom.attributes(Dom.first(tokenRequest, Dom.WST, "Claims"));
        Map<String, String> facts = Dom.attributes(bootstrap);
        Map<String, String> card = new LinkedHashMap<>();
        card.put(Dom.CARD_TYPE, "user");
        card.put(Dom.AUTHENTICATION_LEVEL, facts.get(Dom.LOA));
        card.put(Dom.IT_SYSTEM, required(claims.get(Dom.IT_SYSTEM), "IT system name claim"));
        card.put(Dom.CARE_PROVIDER_TYPE, "medcom:cvrnumber");
        card.put(Dom.CARE_PROVIDER_ID, required(facts.get(Dom.CVR), "CVR attribute"));
        card.put(Dom.CARE_PROVIDER_NAME, required(facts.get(Dom.ORG_NAME), "organization name attribute"));
        card.put(Dom.USER_ROLE, claims.get(Dom.USER_ROLE));
        card.put(Dom.USER_AUTHORIZATION_CODE, claims.get(Dom.USER_AUTHORIZATION_CODE));
        return issue(required(Dom.text(bootstrap, Dom.SAML, "NameID"), "subject"), bootstrap,
                audience(tokenRequest), card);
    }

    private Document identityToken(Document request) {
        Element tokenRequest = required(Dom.first(request, Dom.WST, "RequestSecurityToken"), "RequestSecurityToken");
        Element bootstrap = bootstrap(tokenRequest);
        Map<String, String> claims = Dom.attributes(Dom.first(tokenRequest, Dom.WST, "Claims"));
        Map<String, String> token = new LinkedHashMap<>();
        token.put(Dom.CPR_CLAIM, required(claims.get(Dom.CPR_CLAIM), "CPR number claim"));
        token.put(Dom.ON_BEHALF_OF, claims.get(Dom.ON_BEHALF_OF));
        token.put(Dom.ON_BEHALF_OF_TYPE, claims.get(Dom.ON_BEHALF_OF_TYPE));
        return issue(required(Dom.text(bootstrap, Dom.SAML, "NameID"), "subject"), bootstrap,
                required(audience(tokenRequest), "audience"), token);
    }

    private Document systemIDCard(Document request) {
        Element card = required(Dom.first(Dom.first(request, Dom.WST, "RequestSecurityToken"), Dom.SAML, "Assertion"), "ID card");
        Map<String, String> facts = Dom.attributes(card);
        if (!"system".equals(facts.get(Dom.CARD_TYPE))) {
            throw new IllegalArgumentException("The ID card is not a system ID card");
        }
        Map<String, String> issued = new LinkedHashMap<>();
        issued.put(Dom.CARD_TYPE, "system");
        issued.put(Dom.AUTHENTICATION_LEVEL, facts.get(Dom.AUTHENTICATION_LEVEL));
        issued.put(Dom.IT_SYSTEM, required(facts.get(Dom.IT_SYSTEM), "IT system name"));
        issued.put(Dom.CARE_PROVIDER_TYPE, facts.get(Dom.CARE_PROVIDER_TYPE));
        issued.put(Dom.CARE_PROVIDER_ID, required(facts.get(Dom.CARE_PROVIDER_ID), "care provider id"));
        issued.put(Dom.CARE_PROVIDER_NAME, required(facts.get(Dom.CARE_PROVIDER_NAME), "care provider name"));
        return issue(Dom.text(card, Dom.SAML, "NameID"), card, null, issued);
    }

    /** The reply that carries a new token for the subject and holder of key of the given assertion. */
    private static Document issue(String subject, Element from, String audience, Map<String, String> attributes) {
        Document reply = Dom.envelope();
        Element response = Dom.add(Dom.first(reply, Dom.SOAP, "Body"), Dom.WST, "wst:RequestSecurityTokenResponse", null);
        Instant now = Instant.now();
        Dom.assertion(Dom.add(response, Dom.WST, "wst:RequestedSecurityToken", null), ISSUER, subject,
                Dom.text(Dom.first(from, Dom.SAML, "SubjectConfirmation"), XMLSignature.XMLNS, "X509Certificate"),
                now, now.plus(Duration.ofHours(8)), audience, attributes);
        return reply;
    }

    private Element bootstrap(Element tokenRequest) {
        Element actAs = required(Dom.first(tokenRequest, Dom.WST, "ActAs"), "ActAs");
        Element encrypted = Dom.first(actAs, Dom.XENC, "EncryptedData");
        if (encrypted == null) {
            return required(Dom.first(actAs, Dom.SAML, "Assertion"), "bootstrap assertion");
        }
        if (decryptionKey == null) {
            throw new IllegalArgumentException("The bootstrap assertion is encrypted, and this STS has no key to decrypt it");
        }
        try {
            return Dom.decrypt(encrypted, decryptionKey);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Could not decrypt the bootstrap assertion: " + e.getMessage(), e);
        }
    }

    private static String audience(Element tokenRequest) {
        return Dom.text(Dom.first(tokenRequest, Dom.WSP, "AppliesTo"), Dom.WSA, "Address");
    }

    private static <T> T required(T value, String what) {
        if (value == null || value instanceof String s && s.isBlank()) {
            throw new IllegalArgumentException("Missing " + what);
        }
        return value;
    }
}
