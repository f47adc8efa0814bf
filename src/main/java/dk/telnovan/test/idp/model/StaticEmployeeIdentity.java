/*
 * Wraps another employee identity and adds a stored, Base64-encoded identity provider response.
 * Every accessor, including the organization and employee, forwards to the wrapped object. Only
 * getStaticIdpResponse adds data, and it lets a flow that detects StaticIdentity skip the call to
 * the token service.
 */
package dk.telnovan.test.idp.model;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class StaticEmployeeIdentity implements EmployeeIdentity, StaticIdentity {
    private final EmployeeIdentity delegate;
    private final String base64EncodedIdpResponse;

    /**
     * Neither argument is checked, so a null delegate only fails at the first accessor call.
     */
    public StaticEmployeeIdentity(EmployeeIdentity delegate, String base64EncodedIdpResponse) {
        this.delegate = delegate;
        this.base64EncodedIdpResponse = base64EncodedIdpResponse;
    }

    @Override
    public IdentityProvider getIdentityProvider() {
        return delegate.getIdentityProvider();
    }

    @Override
    public Organization getOrganization() {
        return delegate.getOrganization();
    }

    @Override
    public ServiceConsumer getServiceConsumer() {
        return delegate.getServiceConsumer();
    }

    @Override
    public Employee getEmployee() {
        return delegate.getEmployee();
    }

    @Override
    public ServiceProvider getServiceProvider() {
        return delegate.getServiceProvider();
    }

    @Override
    public SecurityTokenService getSecurityTokenService() {
        return delegate.getSecurityTokenService();
    }

    /**
     * Decodes the stored text on every call; for example, "PGE+" becomes "<a>". Text that is not
     * valid Base64 makes the decoder throw IllegalArgumentException, and a null field throws
     * NullPointerException.
     */
    @Override
    public String getStaticIdpResponse() {
        return new String(Base64.getDecoder().decode(base64EncodedIdpResponse.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }
}
