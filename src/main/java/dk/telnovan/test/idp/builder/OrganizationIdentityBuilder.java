/*
 * Fluent contract for organization identities, where the organization itself is the represented
 * party. It offers no verifiedBy setter, and the implementation in Builders returns null for the
 * identity provider. Each part has a builder overload and a model overload, and build() returns
 * OrganizationIdentity.
 */
package dk.telnovan.test.idp.builder;

import dk.telnovan.test.idp.model.Organization;
import dk.telnovan.test.idp.model.OrganizationIdentity;
import dk.telnovan.test.idp.model.SecurityTokenService;
import dk.telnovan.test.idp.model.ServiceConsumer;
import dk.telnovan.test.idp.model.ServiceProvider;

public interface OrganizationIdentityBuilder extends IdentityBuilder {
	
	OrganizationIdentityBuilder usedBy(ServiceConsumerBuilder serviceConsumer);
	OrganizationIdentityBuilder usedBy(ServiceConsumer serviceConsumer);
	
	OrganizationIdentityBuilder consumedBy(ServiceProviderBuilder serviceProvider);
	OrganizationIdentityBuilder consumedBy(ServiceProvider serviceProvider);
	
	OrganizationIdentityBuilder representing(OrganizationBuilder organization);
	OrganizationIdentityBuilder representing(Organization organization);
	
	OrganizationIdentityBuilder using(SecurityTokenServiceBuilder securityTokenService);
	OrganizationIdentityBuilder using(SecurityTokenService securityTokenService);
	
	@Override
	OrganizationIdentity build();
}
