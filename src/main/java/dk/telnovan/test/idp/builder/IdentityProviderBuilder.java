/*
 * Fluent setters for an identity provider: one vault via identifiedBy, a second via encryptedBy,
 * plus a name and an audience, then build().
 */
package dk.telnovan.test.idp.builder;

import dk.telnovan.test.idp.model.IdentityProvider;
import dk.sosi.seal.vault.CredentialVault;

public interface IdentityProviderBuilder {

	IdentityProviderBuilder identifiedBy(CredentialVault credentialVault);
	IdentityProviderBuilder encryptedBy(CredentialVault encryptionVault);
	IdentityProviderBuilder named(String name);
	IdentityProviderBuilder withAudience(String audience);
	
	IdentityProvider build();
}
