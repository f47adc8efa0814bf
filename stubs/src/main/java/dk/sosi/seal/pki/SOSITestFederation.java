/*
 * Stand-in for the Seal library's test federation (not to be had here). The factories take it; it
 * holds no certificates and makes no network call, since nothing here validates a certificate chain.
 */
package dk.sosi.seal.pki;

import java.util.Properties;

public class SOSITestFederation {

    public SOSITestFederation(Properties properties) {
    }
}
