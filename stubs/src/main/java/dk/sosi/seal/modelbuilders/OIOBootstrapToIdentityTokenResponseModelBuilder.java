/*
 * Stand-in for the Seal library's OIOBootstrapToIdentityTokenResponseModelBuilder (not to be had
 * here): reads the STS reply into its model.
 */
package dk.sosi.seal.modelbuilders;

import dk.sosi.seal.model.OIOBootstrapToIdentityTokenResponse;

import org.w3c.dom.Document;

public class OIOBootstrapToIdentityTokenResponseModelBuilder {

    public OIOBootstrapToIdentityTokenResponse build(Document reply) {
        return new OIOBootstrapToIdentityTokenResponse(reply);
    }
}
