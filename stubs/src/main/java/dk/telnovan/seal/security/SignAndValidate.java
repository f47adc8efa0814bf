/*
 * Stand-in for the maker's SignAndValidate helper (not to be had here): gives the crypto provider
 * that keystores are opened with, the Bouncy Castle provider.
 */
package dk.telnovan.seal.security;

import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SignAndValidate {
    private static final Provider PROVIDER = new BouncyCastleProvider();

    /** The arguments are not used by this stand-in; every caller passes null. */
    public static Provider getCryptoProvider(String providerName, String providerClass) {
        return PROVIDER;
    }
}
