/*
 * Stand-in for the Seal library's OIOBootstrapToIdentityTokenResponse (not to be had here): the STS reply
 * with an identity token or a fault.
 */
package dk.sosi.seal.model;

import org.w3c.dom.Document;

public class OIOBootstrapToIdentityTokenResponse extends StsResponse {

    public OIOBootstrapToIdentityTokenResponse(Document reply) {
        super(reply);
    }

    /** The identity token of the reply, or null when it holds none. */
    public IdentityToken getIdentityToken() {
        return token == null ? null : new IdentityToken(token);
    }
}
