/*
 * Service provider, identified only by its audience value.
 */
package dk.telnovan.test.idp.model;

public interface ServiceProvider {

    String getAudience();
}
