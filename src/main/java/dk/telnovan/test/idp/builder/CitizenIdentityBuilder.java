/*
 * Fluent contract for citizen identities. Each part can be given either as a finished model object
 * or as a builder, and every setter returns the builder for chaining. build() narrows
 * IdentityBuilder's return type to CitizenIdentity, so callers need no cast, and unlike the
 * employee contract there is no employer setter.
 */
package dk.telnovan.test.idp.builder;

import dk.telnovan.test.idp.model.Citizen;
import dk.telnovan.test.idp.model.CitizenIdentity;
import dk.telnovan.test.idp.model.IdentityProvider;
import dk.telnovan.test.idp.model.SecurityTokenService;
import dk.telnovan.test.idp.model.ServiceConsumer;
import dk.telnovan.test.idp.model.ServiceProvider;

public interface CitizenIdentityBuilder extends IdentityBuilder {

	CitizenIdentityBuilder verifiedBy(IdentityProviderBuilder identityProvider);
	CitizenIdentityBuilder verifiedBy(IdentityProvider identityProvider);
	
	CitizenIdentityBuilder usedBy(ServiceConsumerBuilder serviceConsumer);
	CitizenIdentityBuilder usedBy(ServiceConsumer serviceConsumer);
	
	CitizenIdentityBuilder consumedBy(ServiceProviderBuilder serviceProvider);
	CitizenIdentityBuilder consumedBy(ServiceProvider serviceProvider);
	
	CitizenIdentityBuilder representing(CitizenBuilder citizen);
	CitizenIdentityBuilder representing(Citizen citizen);

	CitizenIdentityBuilder using(SecurityTokenServiceBuilder securityTokenService);
	CitizenIdentityBuilder using(SecurityTokenService securityTokenService);
	
	@Override
	CitizenIdentity build();
}
