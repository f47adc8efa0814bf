/*
 * Common parties of a call: identity provider, consumer, provider and token service.
 */
package dk.telnovan.test.idp.model;

public interface Identity {

    IdentityProvider getIdentityProvider();

    ServiceConsumer getServiceConsumer();

    ServiceProvider getServiceProvider();

    SecurityTokenService getSecurityTokenService();
}
