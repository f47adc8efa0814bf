/*
 * Base for flows that get a security token for an identity and then wrap service calls with it.
 * Subclasses supply initializeFlow, which fetches the token through callSecurityTokenService, and
 * buildRequest, which uses that token.
 */
package dk.telnovan.test.idp.flow;

import dk.telnovan.test.idp.model.Identity;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.w3c.dom.Element;

public abstract class IdentityFlow<ID extends Identity> {

    protected final ID identity;
    protected final Consumer<String> logger;
    protected final Supplier<String> messageIdSupplier;
    protected final RequestCaller caller;

    public IdentityFlow(ID identity, Consumer<String> logger, Supplier<String> messageIdSupplier, RequestCaller caller) {
        this.identity = identity;
        this.logger = logger;
        this.messageIdSupplier = messageIdSupplier;
        this.caller = caller;
    }

    public abstract void initializeFlow() throws IOException;

    public abstract String buildRequest(Element body, List<Element> headers);

    /**
     * Sends the request XML to the identity's security token service URI through the given caller
     * and returns the raw response; an IOException from the caller passes through unchanged.
     */
    protected String callSecurityTokenService(String requestXml, RequestCaller caller) throws IOException {
        URI sts = identity.getSecurityTokenService().getUri();
        return caller.apply(requestXml, sts);
    }

    /**
     * Throws NullPointerException with a message naming the missing attribute.
     */
    protected static void requireNonNull(Object obj, String attribute) {
        Objects.requireNonNull(obj, "Missing identity attribute: " + attribute);
    }

    @FunctionalInterface
    public interface RequestCaller {
        String apply(String requestXml, URI uri) throws IOException;
    }
}
