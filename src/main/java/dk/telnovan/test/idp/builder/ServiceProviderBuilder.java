/*
 * Sets only the audience string, then build() makes the provider.
 */
package dk.telnovan.test.idp.builder;

import dk.telnovan.test.idp.model.ServiceProvider;

public interface ServiceProviderBuilder {

	ServiceProviderBuilder withAudience(String audience);
	
	ServiceProvider build();
}
