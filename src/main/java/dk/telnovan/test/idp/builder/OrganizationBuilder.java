/*
 * Fluent setters for an organization's name and identifier, then build().
 */
package dk.telnovan.test.idp.builder;

import dk.telnovan.test.idp.model.Organization;

public interface OrganizationBuilder {

	OrganizationBuilder named(String name);
	OrganizationBuilder identifiedBy(String identifier);
	
	Organization build();
}
