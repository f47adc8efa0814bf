/*
 * Stand-in for the Seal library's OIOSAMLFactory (not to be had here): hands out the OIO SAML
 * builders.
 */
package dk.sosi.seal;

import dk.sosi.seal.model.OIO3BSTCitizenSAMLAssertionBuilder;
import dk.sosi.seal.model.OIOH3BSTSAMLAssertionBuilder;
import dk.sosi.seal.model.dombuilders.OIOBSTSAMLAssertionToIDCardRequestDOMBuilder;
import dk.sosi.seal.model.dombuilders.OIOBootstrapToIdentityTokenRequestDOMBuilder;
import dk.sosi.seal.modelbuilders.OIOBSTSAMLAssertionToIDCardResponseModelBuilder;
import dk.sosi.seal.modelbuilders.OIOBootstrapToIdentityTokenResponseModelBuilder;

public class OIOSAMLFactory {

    public OIOH3BSTSAMLAssertionBuilder createOIOH3BSTSAMLAssertionBuilder() {
        return new OIOH3BSTSAMLAssertionBuilder();
    }

    public OIO3BSTCitizenSAMLAssertionBuilder createOIO3BSTCitizenSAMLAssertionBuilder() {
        return new OIO3BSTCitizenSAMLAssertionBuilder();
    }

    public OIOBSTSAMLAssertionToIDCardRequestDOMBuilder createOIOBSTSAMLAssertionToIDCardRequestDOMBuilder() {
        return new OIOBSTSAMLAssertionToIDCardRequestDOMBuilder();
    }

    public OIOBootstrapToIdentityTokenRequestDOMBuilder createOIOBootstrapToIdentityTokenRequestDOMBuilder() {
        return new OIOBootstrapToIdentityTokenRequestDOMBuilder();
    }

    public OIOBSTSAMLAssertionToIDCardResponseModelBuilder createOIOBSTSAMLAssertionToIDCardResponseModelBuilder() {
        return new OIOBSTSAMLAssertionToIDCardResponseModelBuilder();
    }

    public OIOBootstrapToIdentityTokenResponseModelBuilder createOIOBootstrapToIdentityTokenResponseModelBuilder() {
        return new OIOBootstrapToIdentityTokenResponseModelBuilder();
    }
}
