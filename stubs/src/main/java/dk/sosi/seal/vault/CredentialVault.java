/*
 * Stand-in for the Seal library's CredentialVault (not to be had here).
 */
package dk.sosi.seal.vault;

public interface CredentialVault {

    /** The certificate and private key that this vault signs with. */
    CredentialPair getSystemCredentialPair() throws CredentialVaultException;
}
