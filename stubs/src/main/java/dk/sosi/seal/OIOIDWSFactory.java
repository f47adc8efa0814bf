/*
 * Stand-in for the Seal library's OIOIDWSFactory (not to be had here): hands out the enhancer that
 * signs IDWS requests with this factory's vault.
 */
package dk.sosi.seal;

import dk.sosi.seal.model.LibertyRequestDOMEnhancer;
import dk.sosi.seal.pki.SOSITestFederation;
import dk.sosi.seal.vault.CredentialVault;

import org.w3c.dom.Document;

public class OIOIDWSFactory {
    private final CredentialVault credentialVault;

    public OIOIDWSFactory(SOSITestFederation federation, CredentialVault credentialVault) {
        this.credentialVault = credentialVault;
    }

    public LibertyRequestDOMEnhancer createRequestDOMEnhancer(Document document) {
        return new LibertyRequestDOMEnhancer(document, credentialVault);
    }
}
