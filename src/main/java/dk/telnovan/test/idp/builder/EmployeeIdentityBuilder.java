/*
 * Fluent contract for employee identities. Each part pairs a builder overload with a model
 * overload that sets the same value. Beyond the citizen contract it adds employedAt for the
 * employing organization, kept apart from the represented Employee. build() overrides
 * IdentityBuilder's to return EmployeeIdentity directly.
 */
package dk.telnovan.test.idp.builder;

import dk.telnovan.test.idp.model.Employee;
import dk.telnovan.test.idp.model.EmployeeIdentity;
import dk.telnovan.test.idp.model.IdentityProvider;
import dk.telnovan.test.idp.model.Organization;
import dk.telnovan.test.idp.model.SecurityTokenService;
import dk.telnovan.test.idp.model.ServiceConsumer;
import dk.telnovan.test.idp.model.ServiceProvider;

public interface EmployeeIdentityBuilder extends IdentityBuilder {

	EmployeeIdentityBuilder verifiedBy(IdentityProviderBuilder identityProvider);
	EmployeeIdentityBuilder verifiedBy(IdentityProvider identityProvider);
	
	EmployeeIdentityBuilder usedBy(ServiceConsumerBuilder serviceConsumer);
	EmployeeIdentityBuilder usedBy(ServiceConsumer serviceConsumer);
	
	EmployeeIdentityBuilder consumedBy(ServiceProviderBuilder serviceProvider);
	EmployeeIdentityBuilder consumedBy(ServiceProvider serviceProvider);
	
	/**
	 * Sets the employer only; the represented person comes from representing.
	 */
	EmployeeIdentityBuilder employedAt(OrganizationBuilder organization);
	EmployeeIdentityBuilder employedAt(Organization employer);
	
	EmployeeIdentityBuilder representing(EmployeeBuilder employee);
	EmployeeIdentityBuilder representing(Employee employee);
	
	EmployeeIdentityBuilder using(SecurityTokenServiceBuilder securityTokenService);
	EmployeeIdentityBuilder using(SecurityTokenService securityTokenService);
	
	@Override
	EmployeeIdentity build();
}
