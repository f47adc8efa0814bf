/*
 * Tests RemoteCredentialVault, which loads a keystore from a URI served by TestSupport.web. It
 * checks the credential pair, the exact CredentialVaultException message for each failure, and the
 * store cache. Store-level faults (password, type, alias lookup, HTTP status) fail in the
 * constructor. Entry-level faults (a key password or an alias without a private key) fail only in
 * getSystemCredentialPair.
 */
package dk.telnovan.test.idp.vault;

import dk.sosi.seal.vault.CredentialVaultException;

import java.net.URI;

import org.junit.jupiter.api.Test;

import static dk.telnovan.test.idp.TestSupport.PASSWORD;
import static dk.telnovan.test.idp.TestSupport.web;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class RemoteCredentialVaultTest {

    @Test
    void jksAndP12KeystoresGiveTheCredentialPair() {
        // A JKS and a PKCS12 file holding the same entry must give the same pair, and no store
        // type is passed in.
        for (String path : new String[] {"/keys/test.jks", "/keys/test.p12"}) {
            var pair = new RemoteCredentialVault(web(path), PASSWORD, false).getSystemCredentialPair();
            assertEquals("CN=NSP Test,O=Test Organisation,C=DK", pair.getCertificate().getSubjectX500Principal().getName());
            assertNotNull(pair.getPrivateKey());
        }
    }

    @Test
    void anAliasIsNeededForSeveralEntriesAndMustNameAKeyEntry() {
        URI multi = web("/keys/multi.p12");
        // With no alias, a store of more than one entry is rejected at once.
        var e = assertThrows(CredentialVaultException.class, () -> new RemoteCredentialVault(multi, PASSWORD, false));
        assertEquals("Credential vault contains several certificates, an alias must be provided", e.getMessage());
        assertNotNull(new RemoteCredentialVault(multi, PASSWORD, "test", false).getSystemCredentialPair().getPrivateKey());

        e = assertThrows(CredentialVaultException.class, () -> new RemoteCredentialVault(multi, PASSWORD, "unknown", false));
        assertEquals("Credential vault does not contain a certificate with alias unknown", e.getMessage());
        // rod-ca exists, so construction succeeds, but it holds only a certificate, so asking for
        // the pair fails.
        var caVault = new RemoteCredentialVault(multi, PASSWORD, "rod-ca", false);
        e = assertThrows(CredentialVaultException.class, caVault::getSystemCredentialPair);
        assertEquals("Unknown alias: rod-ca", e.getMessage());

        e = assertThrows(CredentialVaultException.class, () -> new RemoteCredentialVault(web("/keys/empty.p12"), PASSWORD, false));
        assertEquals("Credential vault does not contain any certificates", e.getMessage());
    }

    @Test
    void wrongPasswordsUnknownTypeAndNon2xxStatusFail() {
        URI jks = web("/keys/test.jks");
        var e = assertThrows(CredentialVaultException.class, () -> new RemoteCredentialVault(jks, "wrong".toCharArray(), false));
        assertEquals("Incorrect store password for key store at " + jks, e.getMessage());
        // The third argument here is a key password, separate from the store password; it is
        // checked only when the key is read.
        var wrongKey = new RemoteCredentialVault(jks, PASSWORD, "wrong".toCharArray(), false);
        e = assertThrows(CredentialVaultException.class, wrongKey::getSystemCredentialPair);
        assertEquals("Incorrect key password for alias test", e.getMessage());

        // A PEM file is neither JKS nor PKCS12, so the type cannot be found.
        e = assertThrows(CredentialVaultException.class, () -> new RemoteCredentialVault(web("/keys/test.pem"), PASSWORD, false));
        assertEquals("Unknown keystore type at " + web("/keys/test.pem"), e.getMessage());

        URI missing = web("/keys/missing.p12");
        e = assertThrows(CredentialVaultException.class, () -> new RemoteCredentialVault(missing, PASSWORD, false));
        // For a 404 the outer message is generic, and the cause names the URI and the status.
        assertEquals("Unable to read keystore", e.getMessage());
        assertEquals("Got unsupported response status from " + missing + " : 404", e.getCause().getMessage());
    }

    @Test
    void theCacheHandsBackTheSameStore() {
        URI jks = web("/keys/test.jks");
        var cached = new RemoteCredentialVault(jks, PASSWORD, true);
        // Two cached vaults for one URI share the same KeyStore instance; a vault built with
        // caching off loads its own.
        assertSame(cached.getKeyStore(), new RemoteCredentialVault(jks, PASSWORD, true).getKeyStore());
        assertNotSame(cached.getKeyStore(), new RemoteCredentialVault(jks, PASSWORD, false).getKeyStore());
    }
}
