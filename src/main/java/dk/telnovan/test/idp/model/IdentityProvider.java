/*
 * Identity provider's name and audience, and two credential vaults, one of them named for
 * encryption.
 */
package dk.telnovan.test.idp.model;

import dk.sosi.seal.vault.CredentialVault;

public interface IdentityProvider {

    CredentialVault getCredentialVault();

    CredentialVault getEncryptionVault();

    String getName();

    String getAudience();
}
