/*
 * Fluent setters for a service consumer's credential vault and name, finished by build().
 */
package dk.telnovan.test.idp.builder;

import dk.telnovan.test.idp.model.ServiceConsumer;
import dk.sosi.seal.vault.CredentialVault;

public interface ServiceConsumerBuilder {
	
	ServiceConsumerBuilder identifiedBy(CredentialVault credentialVault);
	ServiceConsumerBuilder named(String name);
	
	ServiceConsumer build();
}
