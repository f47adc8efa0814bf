/*
 * Provides a read-only credential vault backed by a keystore fetched with HTTP GET, choosing JKS
 * or PKCS#12 from the URI path suffix. Every constructor delegates to the five-argument one. That
 * constructor either downloads the keystore or reuses one from a process-wide map, keyed by a hash
 * of the endpoint, passwords and alias. It then fixes the alias that getSystemCredentialPair
 * reads. Vaults built with the same cache key share one KeyStore object, and getKeyStore hands it
 * out directly.
 */
package dk.telnovan.test.idp.vault;

import dk.telnovan.seal.security.SignAndValidate;
import dk.sosi.seal.vault.CredentialPair;
import dk.sosi.seal.vault.CredentialVault;
import dk.sosi.seal.vault.CredentialVaultException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class RemoteCredentialVault implements CredentialVault {

    // We store downloaded keystores for the application run-time.
    private static final Map<String, KeyStore> cache = new HashMap<>();

    private final KeyStore keyStore;
    /**
     * Used only to recover the private key in getSystemCredentialPair; the store password is
     * needed only for the download and the cache key.
     */
    private final char[] keyPassword;
    private final String alias;

    /**
     * The single-password constructors pass the same array as both store and key password.
     */
    public RemoteCredentialVault(URI endpoint, char[] password, boolean useCache) {
        this(endpoint, password, password, null, useCache);
    }

    public RemoteCredentialVault(URI endpoint, char[] password, String alias, boolean useCache) {
        this(endpoint, password, password, alias, useCache);
    }

    public RemoteCredentialVault(URI endpoint, char[] storePassword, char[] keyPassword, boolean useCache) {
        this(endpoint, storePassword, keyPassword, null, useCache);
    }

    public RemoteCredentialVault(URI endpoint, char[] storePassword, char[] keyPassword, String alias, boolean useCache) {
        this.keyPassword = keyPassword;
        if (useCache) {
            // The lock is held during the download, so concurrent callers with the same key
            // download once, but every cached construction waits behind a slow download.
            synchronized (cache) {
                // The alias and key password are part of the key, so two vaults on the same URL
                // with different aliases get separate downloads and separate KeyStore objects.
                String cacheKey = computeCacheKey(endpoint, storePassword, keyPassword, alias);
                if (cache.containsKey(cacheKey)) {
                    this.keyStore = cache.get(cacheKey);
                }
                else {
                    this.keyStore = downloadKeyStore(endpoint, storePassword);
                    cache.put(cacheKey, keyStore);
                }
            }
        }
        else {
            this.keyStore = downloadKeyStore(endpoint, storePassword);
        }

        // An explicit alias must be present; without one, the store must hold exactly one entry.
        // For example, aliases [a] select "a", while [] or [a, b] throw. Certificate-only entries
        // count too.
        List<String> aliases = aliases();
        if (alias != null) {
            if (!aliases.contains(alias))
                throw new CredentialVaultException("Credential vault does not contain a certificate with alias " + alias);
            this.alias = alias;
        } else if (aliases.size() != 1) {
            if (aliases.isEmpty()) {
                throw new CredentialVaultException("Credential vault does not contain any certificates");
            } else {
                throw new CredentialVaultException("Credential vault contains several certificates, an alias must be provided");
            }
        } else {
            this.alias = aliases.get(0);
        }
    }

    /**
     * Hashes, as UTF-8 and in this order, the endpoint, the alias when it is non-null, the store
     * password and the key password. The map key is the Base64 text of the 20-byte SHA-1 digest.
     */
    public String computeCacheKey(URI endpoint, char[] storePassword, char[] keyPassword, String alias) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            Charset charset = StandardCharsets.UTF_8;
            digest.update(charset.encode(CharBuffer.wrap(endpoint.toString())));
            if (alias != null) {
                digest.update(charset.encode(CharBuffer.wrap(alias)));
            }
            digest.update(charset.encode(CharBuffer.wrap(storePassword)));
            digest.update(charset.encode(CharBuffer.wrap(keyPassword)));
            return Base64.getEncoder().encodeToString(digest.digest());
        } catch (Exception e) {
            throw new CredentialVaultException("Could not compute cache key", e);
        }
    }

    /**
     * Returns a new list of all aliases, covering key and certificate entries alike, in the
     * keystore's enumeration order.
     */
    public List<String> aliases() {
        List<String> aliases = new LinkedList<>();
        try {
            for (Enumeration<String> e = keyStore.aliases(); e.hasMoreElements(); ) {
                aliases.add(e.nextElement());
            }
        } catch (KeyStoreException e) {
            throw new CredentialVaultException("Unable to read keystore", e);
        }
        return aliases;
    }

    public boolean isTrustedCertificate(X509Certificate certificate) throws CredentialVaultException {
        try {
            // True when some entry's certificate equals the argument; for a key entry that is the
            // first certificate of its chain.
            return keyStore.getCertificateAlias(certificate) != null;
        } catch (KeyStoreException e) {
            throw new CredentialVaultException("Unable to read keystore", e);
        }
    }

    @Override
    public CredentialPair getSystemCredentialPair() throws CredentialVaultException {
        try {
            // An alias holding only a certificate passes the constructor but is rejected here,
            // when the pair is first requested.
            if (!keyStore.isKeyEntry(alias)) {
                throw new CredentialVaultException("Unknown alias: " + alias);
            }
            return new CredentialPair(
                    (X509Certificate) keyStore.getCertificate(alias),
                    (PrivateKey) keyStore.getKey(alias, keyPassword));
        } catch (ClassCastException e) {
            throw new CredentialVaultException("key store contains unknown certificate/key types", e);
        } catch (UnrecoverableKeyException e) {
            throw new CredentialVaultException("Incorrect key password for alias " + alias, e);
        } catch (GeneralSecurityException e) {
            throw new CredentialVaultException("Unable to read keystore", e);
        }
    }

    public void setSystemCredentialPair(CredentialPair credentialPair) throws CredentialVaultException {
        throw new CredentialVaultException("A remote credential vault is read-only!");
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    private static KeyStore downloadKeyStore(URI endpoint, char[] storePassword) {
        try {
            KeyStore keyStore;
            // Only the path is checked, so a query string does not matter: "/certs/vault.p12?x=1"
            // has the path "/certs/vault.p12" and selects PKCS12.
            if (endpoint.getPath().endsWith(".jks")) {
                keyStore = KeyStore.getInstance("JKS");
            } else if (endpoint.getPath().endsWith(".p12")) {
                keyStore = KeyStore.getInstance("PKCS12", SignAndValidate.getCryptoProvider(null, null));
            } else {
                throw new CredentialVaultException("Unknown keystore type at " + endpoint);
            }
            // HTTP/1.1 is forced, and try-with-resources closes the client after this single
            // request.
            try (HttpClient httpClient = HttpClient.newBuilder()
                    .version(HttpClient.Version.HTTP_1_1)
                    .build()
            ) {
                HttpRequest httpGet = HttpRequest.newBuilder()
                        .uri(endpoint)
                        .GET()
                        .build();

                HttpResponse<byte[]> httpResponse = httpClient.send(httpGet, HttpResponse.BodyHandlers.ofByteArray());
                if (httpResponse == null) {
                    throw new IOException("No response from " + endpoint);
                }
                int status = httpResponse.statusCode();
                // Any 2xx status is accepted; a 3xx redirect is rejected here, since a default
                // HttpClient does not follow redirects.
                if (status < 200 || status >= 300) {
                    throw new IOException("Got unsupported response status from " + endpoint + " : " + status);
                }
                if (httpResponse.body() == null) {
                    throw new IOException("Empty response from " + endpoint);
                }
                try (InputStream in = new ByteArrayInputStream(httpResponse.body())) {
                    keyStore.load(in, storePassword);
                }
            }
            return keyStore;
        } catch (GeneralSecurityException e) {
            throw new CredentialVaultException("Unable to create keystore", e);
        } catch (IOException e) {
            // KeyStore.load reports a wrong store password as an IOException caused by
            // UnrecoverableKeyException; this check turns it into a password-specific message.
            if (e.getCause() instanceof UnrecoverableKeyException) {
                throw new CredentialVaultException("Incorrect store password for key store at " + endpoint, e);
            }
            throw new CredentialVaultException("Unable to read keystore", e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared, so callers
            // can still see the interruption.
            Thread.currentThread().interrupt();
            throw new CredentialVaultException("Interrupted while downloading keystore from " + endpoint, e);
        }
    }
}
