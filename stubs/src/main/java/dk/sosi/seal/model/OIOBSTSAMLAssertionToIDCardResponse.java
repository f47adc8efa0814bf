/*
 * Stand-in for the Seal library's OIOBSTSAMLAssertionToIDCardResponse (not to be had here): the STS reply with an ID card or a fault.
 */
package dk.sosi.seal.model;

import org.w3c.dom.Document;

public class OIOBSTSAMLAssertionToIDCardResponse extends StsResponse {

    public OIOBSTSAMLAssertionToIDCardResponse(Document reply) {
        super(reply);
    }

    /** The ID card of the reply, or null when it holds none. */
    public IDCard getIDCard() {
        return token == null ? null : IDCard.of(token);
    }
}
