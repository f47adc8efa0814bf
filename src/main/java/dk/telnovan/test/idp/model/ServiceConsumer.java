/*
 * Calling system's name and its credential vault.
 */
package dk.telnovan.test.idp.model;

import dk.sosi.seal.vault.CredentialVault;

public interface ServiceConsumer {

    CredentialVault getCredentialVault();

    String getName();
}
