/*
 * Stand-in for the Seal library's OIOBSTSAMLAssertionToIDCardResponseModelBuilder (not to be had
 * here): reads the STS reply into its model.
 */
package dk.sosi.seal.modelbuilders;

import dk.sosi.seal.model.OIOBSTSAMLAssertionToIDCardResponse;

import org.w3c.dom.Document;

public class OIOBSTSAMLAssertionToIDCardResponseModelBuilder {

    public OIOBSTSAMLAssertionToIDCardResponse build(Document reply) {
        return new OIOBSTSAMLAssertionToIDCardResponse(reply);
    }
}
