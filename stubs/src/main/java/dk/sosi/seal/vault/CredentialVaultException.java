/*
 * Stand-in for the Seal library's CredentialVaultException (not to be had here).
 */
package dk.sosi.seal.vault;

public class CredentialVaultException extends RuntimeException {

    public CredentialVaultException(String message) {
        super(message);
    }

    public CredentialVaultException(String message, Throwable cause) {
        super(message, cause);
    }
}
