/*
 * Identity that adds an organization to the common accessors.
 */
package dk.telnovan.test.idp.model;

public interface OrganizationIdentity extends Identity {

    Organization getOrganization();
}
