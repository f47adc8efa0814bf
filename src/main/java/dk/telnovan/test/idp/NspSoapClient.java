package dk.telnovan.test.idp;

import dk.telnovan.test.idp.flow.CitizenIdentityFlow;
import dk.telnovan.test.idp.flow.EmployeeIdentityFlow;
import dk.telnovan.test.idp.flow.IdentityFlow;
import dk.telnovan.test.idp.flow.NoSecurityFlow;
import dk.telnovan.test.idp.flow.OrganizationIdentityFlow;
import dk.telnovan.test.idp.model.CitizenIdentity;
import dk.telnovan.test.idp.model.EmployeeIdentity;
import dk.telnovan.test.idp.model.Identity;
import dk.telnovan.test.idp.model.OrganizationIdentity;
import dk.sosi.seal.xml.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.w3c.dom.Element;

/**
 * A dumb SOAP client implementing everything that makes a NSP request compliant SOAP request.
 */
public class NspSoapClient implements AutoCloseable {
    private static final Consumer<String> NO_LOGGING = t -> {};
    private static final BiConsumer<URI,HttpRequest.Builder> NO_MODIFICATION = (uri, requestBuilder) -> {};

    /**
     * HTTP/1.1 is forced for both STS and service calls, unless a custom factory is supplied.
     */
    private static final Supplier<HttpClient> CLIENT_FACTORY = () -> HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .build();
    /**
     * By default, each call gets a fresh random UUID as its message id.
     */
    private static final Supplier<String> MESSAGEID_SUPPLIER = () -> UUID.randomUUID().toString();

    /**
     * No setter checks for null. A null value shows up only when build() runs or when a request is
     * made.
     */
    public static class Builder {
        private Consumer<String> logger = NO_LOGGING;
        private BiConsumer<URI, HttpRequest.Builder> httpRequestModifier = NO_MODIFICATION;
        private Supplier<HttpClient> httpClientFactory = CLIENT_FACTORY;
        private Supplier<String> messageIdSupplier = MESSAGEID_SUPPLIER;

        public NspSoapClient build() {
            return new NspSoapClient(logger, httpRequestModifier, httpClientFactory, messageIdSupplier);
        }

        public Builder withLogger(final Consumer<String> logger) {
            this.logger = logger;
            return this;
        }

        public Builder withHttpRequestModifier(final BiConsumer<URI, HttpRequest.Builder> httpRequestModifier) {
            this.httpRequestModifier = httpRequestModifier;
            return this;
        }

        public Builder withHttpClientFactory(final Supplier<HttpClient> httpClientFactory) {
            this.httpClientFactory = httpClientFactory;
            return this;
        }

        public Builder withMessageIdSupplier(final Supplier<String> messageIdSupplier) {
            this.messageIdSupplier = messageIdSupplier;
            return this;
        }
    }

    /**
     * Create a builder for the {@link NspSoapClient}.
     * @return A builder for the client.
     */
    public static Builder builder() {
        return new Builder();
    }

    private final IdentityFlow.RequestCaller caller;
    private final HttpClient httpClient;
    private final Consumer<String> logger;
    private final BiConsumer<URI, HttpRequest.Builder> httpRequestModifier;
    private final Supplier<String> messageIdSupplier;

    /**
     * Create an NSP Soap Client with no logging.
     */
    public NspSoapClient() {
        // Uses the same defaults as a fresh Builder.
        this(NO_LOGGING, NO_MODIFICATION, CLIENT_FACTORY, MESSAGEID_SUPPLIER);
    }

    /**
     * Create an NSP Soap Client with a logger.
     * @param logger Receives the raw response bodies
     */
    public NspSoapClient(final Consumer<String> logger) {
        this(logger, NO_MODIFICATION, CLIENT_FACTORY, MESSAGEID_SUPPLIER);
    }

    private NspSoapClient(final Consumer<String> logger,
                          final BiConsumer<URI, HttpRequest.Builder> httpRequestModifier,
                          final Supplier<HttpClient> httpClientFactory,
                          final Supplier<String> messageIdSupplier) {
        this.logger = logger;
        this.httpRequestModifier = httpRequestModifier;
        // One HttpClient is created per NspSoapClient and is shared by the STS calls and all
        // requests, and close() closes it.
        this.httpClient = httpClientFactory.get();
        this.messageIdSupplier = messageIdSupplier;
        // Used by the identity flows to call the STS. It returns the response body as a string and
        // throws on any non-2xx status, whereas the service call in execute returns faults to the
        // caller as a response.
        this.caller = (requestXml, sts) -> {
            final var requestBuilder = HttpRequest.newBuilder(sts)
                    .header("Content-type", "text/xml;charset=UTF-8")
                    .POST(HttpRequest.BodyPublishers.ofString(requestXml, StandardCharsets.UTF_8));
            // The modifier runs after the content type and POST body are set, so it can add or
            // replace headers on the STS request. It receives the STS URI, not the service URI.
            httpRequestModifier.accept(sts, requestBuilder);
            try {
                final var httpResponse = httpClient.send(requestBuilder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                if (httpResponse == null) {
                    throw new IOException("No response from " + sts);
                }
                final var response = httpResponse.body();
                final var status = httpResponse.statusCode();
                if (response == null) {
                    throw new IOException("Empty response from " + sts + " : " + status);
                }

                // Logging happens before the status check, so error bodies from the STS are logged
                // too.
                logger.accept(response);

                if (status < 200 || status >= 300) {
                    throw new IOException("Got unsupported response status from " + sts + " : " + status);
                }
                return response;
            } catch (InterruptedException e) {
                // Restores the interrupt flag before converting to IOException, so callers up the
                // stack can still see the interruption.
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while calling " + sts, e);
            }
        };
    }

    /**
     * NSP Soap request.
     * @param to The target resource to call
     * @param action The action to call at the target resource
     * @return An NSP Soap Service that can be used to specify identity and credentials
     */
    public NspSoapService request(final URI to, final String action) {
        return new NspSoapService(to, action);
    }

    @Override
    public void close() throws Exception {
        // Closing the client also affects any NspSoapRequest created from it, because those
        // requests use this HttpClient.
        httpClient.close();
    }

    /**
     * This is an inner, non-static class, so each instance is bound to the enclosing client's
     * logger, caller and HttpClient.
     */
    public class NspSoapService {
        private final URI to;
        private final String action;

        private NspSoapService(final URI to, final String action) {
            // The action may be null, but the target URI may not.
            Objects.requireNonNull(to, "to");
            this.to = to;
            this.action = action;
        }

        /**
         * Add security to the NSP SOAP Request.
         * @param identity The identity of the caller.
         * @return A Soap request that can be populated with a soap body and headers as needed
         * @throws IOException If there are problems getting sts token for the caller
         */
        public NspSoapRequest as(final Identity identity) throws IOException {
            Objects.requireNonNull(identity, "identity");
            return new NspSoapRequest(to, action, identity);
        }

        /**
         * Build an NSP SOAP Request without any sts token security.
         * @return A Request that can be populated with a soap body and headers as needed
         * @throws IOException If the flow cannot be initialized
         */
        public NspSoapRequest withoutSecurity() throws IOException {
            return new NspSoapRequest(to, action, null);
        }
    }

    public class NspSoapRequest {
        private final URI to;
        private final String action;
        private final IdentityFlow<? extends Identity> flow;

        private NspSoapRequest(final URI to, final String action, final Identity identity) throws IOException {
            this.to = to;
            this.action = action;
            // A null identity comes only from withoutSecurity(), because as() rejects null before
            // getting here.
            if (identity == null) {
                this.flow = new NoSecurityFlow(logger);
            }
            else if (identity instanceof EmployeeIdentity employee) {
                this.flow = new EmployeeIdentityFlow(employee, logger, messageIdSupplier, caller);
            } else if (identity instanceof CitizenIdentity citizen) {
                // Only the citizen flow also receives the service action.
                this.flow = new CitizenIdentityFlow(citizen, action, logger, messageIdSupplier, caller);
            } else if (identity instanceof OrganizationIdentity organization) {
                this.flow = new OrganizationIdentityFlow(organization, logger, messageIdSupplier, caller);
            } else {
                // Identity types without a matching flow are rejected here instead of being sent
                // unsecured.
                throw new ClassCastException(identity.getClass().getName());
            }
            // Runs when the request is constructed, so as() and withoutSecurity() can already fail
            // with IOException, for example when a flow fetches its token through the caller.
            this.flow.initializeFlow();
        }

        /**
         * Build a soap request with the body and headers provided as XML and the security headers of the identity flow.
         *
         * @param body The XML representation of the body to append to the soap request
         * @param headers The XML representation of headers to append to the soap request
         * @return A soap xml request
         */
        public String build(final String body, final String... headers) {
            final var bodyElement = XmlUtil.readXml(new Properties(), body, false)
                    .getDocumentElement();

            // Each header string is parsed as its own XML document, and its root element becomes
            // one SOAP header.
            final var headerElements = new Element[headers.length];
            for (int i = 0; i < headers.length; i++) {
                headerElements[i] = XmlUtil.readXml(new Properties(), headers[i], false)
                        .getDocumentElement();
            }
            return build(bodyElement, headerElements);
        }

        /**
         * Build a soap request with the body and headers provided as xml and the security headers of the identity flow.
         *
         * @param body The xml element of the body to append to the soap request
         * @param headers The xml element of headers to append to the soap request
         * @return A soap xml request
         */
        public String build(final Element body, final Element... headers) {
            Objects.requireNonNull(body, "body");
            final List<Element> headerList = new LinkedList<>();
            // A null varargs array is treated as no extra headers.
            if (headers != null) {
                headerList.addAll(Arrays.asList(headers));
            }
            // The flow wraps the body and headers in the envelope and adds its own security
            // headers.
            return flow.buildRequest(body, headerList);
        }

        /**
         * Execute the soap request with the given body and headers. These will automatically be wrapped in a security
         * identity token and sent to the target resource.
         *
         * @param body The body (without envelope)
         * @param headers The headers (without envelope)
         *
         * @return A simple wrapper with useful interfaces around the raw InputStream from the server
         * @throws IOException If the call fails or is interrupted
         */
        public NspSoapResponse execute(final String body, final String... headers) throws IOException {
            final String requestXml = build(body, headers);
            return execute(requestXml);
        }

        /**
         * Execute the soap request with the given body and headers. These will automatically be wrapped in a security
         * identity token and sent to the target resource.
         *
         * @param body The body (without envelope)
         * @param headers The headers (without envelope)
         *
         * @return A simple wrapper with useful interfaces around the raw InputStream from the server
         * @throws IOException If the call fails or is interrupted
         */
        public NspSoapResponse execute(final Element body, final Element... headers) throws IOException {
            final String requestXml = build(body, headers);
            return execute(requestXml);
        }

        private NspSoapResponse execute(final String requestXml) throws IOException {
            final var requestBuilder = HttpRequest.newBuilder(to)
                    .header("Content-type", "text/xml;charset=UTF-8");
            // The SOAPAction header is sent only when an action was given. Unlike the target URI,
            // the action is never required.
            if (action != null) {
                requestBuilder.header("SOAPAction", action);
            }
            requestBuilder.POST(HttpRequest.BodyPublishers.ofString(requestXml, StandardCharsets.UTF_8));

            // Same hook as for the STS call, applied after the body is set. It receives the
            // service URI.
            NspSoapClient.this.httpRequestModifier.accept(to, requestBuilder);
            try {
                // The body is buffered as bytes so it can be logged and still be handed out as a
                // fresh stream. The whole response is held in memory.
                final var httpResponse = NspSoapClient.this.httpClient.send(requestBuilder.build(), HttpResponse.BodyHandlers.ofByteArray());
                if (httpResponse == null) {
                    throw new IOException("No response from " + to);
                }
                final int statusCode = httpResponse.statusCode();
                final byte[] rawResponse = httpResponse.body();
                if (rawResponse == null) {
                    throw new IOException("Empty response from " + to + " : " + statusCode);
                }

                // The logger always sees the body decoded as UTF-8, whatever charset the server
                // declared.
                logger.accept(new String(rawResponse, StandardCharsets.UTF_8));

                final InputStream response = new ByteArrayInputStream(rawResponse);

                // Stays null for 2xx responses.
                String statusMessage = null;
                // Non-2xx statuses do not throw here. They are returned with a status message, and
                // isFault() reports them.
                if (statusCode < 200 || statusCode >= 300) {
                    statusMessage = "HTTP status " + statusCode;
                }

                return new NspSoapResponse(response, statusCode, statusMessage);


            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while calling " + to, e);
            }
        }
    }

    public class NspSoapResponse implements AutoCloseable {
        private final InputStream response;
        private final int status;
        private final String statusMessage;

        public NspSoapResponse(final InputStream response, final int status, final String statusMessage) {
            this.response = response;
            this.status = status;
            this.statusMessage = statusMessage;
        }

        /**
         * The response body as a stream.
         * @return The response stream from the http call
         */
        public InputStream getResponse() {
            return response;
        }

        /**
         * Gets the status of the response. Fault cases are mapped to unsuccessful status codes of http.
         * @return true if the http status is outside the 2xx range
         */
        public boolean isFault() {
            return status < 200 || status >= 300;
        }

        /**
         * The http status
         * @return The http status
         */
        public int getStatus() {
            return status;
        }

        /**
         * A simple status message
         * @return A simple status message
         */
        public String getStatusMessage() {
            return statusMessage;
        }

        @Override
        public void close() throws Exception {
            // The stream wraps an in-memory byte array, so closing it releases no network
            // resources.
            response.close();
        }
    }
}
