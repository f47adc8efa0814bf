/*
 * Marks an identity that carries a recorded identity provider response as text.
 */
package dk.telnovan.test.idp.model;

public interface StaticIdentity {

    String getStaticIdpResponse();
}
