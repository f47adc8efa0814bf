/*
 * Stand-in for the Seal library's OIOBootstrapToIdentityTokenRequestDOMBuilder (not to be had
 * here): the request that exchanges a citizen's bootstrap assertion for an identity token.
 */
package dk.sosi.seal.model.dombuilders;

import dk.sosi.seal.model.OIOBSTSAMLAssertion;
import dk.sosi.seal.model.OnBehalfOfClaim;
import standin.Dom;

public class OIOBootstrapToIdentityTokenRequestDOMBuilder extends StsRequestDOMBuilder {

    public void setOIOBootstrapToken(OIOBSTSAMLAssertion bootstrapToken) {
        this.bootstrap = bootstrapToken;
    }

    public void setCPRNumberClaim(String cpr) {
        claims.put(Dom.CPR_CLAIM, cpr);
    }

    public void setOnBehalfOfClaim(String identifier, OnBehalfOfClaim.OnBehalfOfClaimType type) {
        claims.put(Dom.ON_BEHALF_OF, identifier);
        claims.put(Dom.ON_BEHALF_OF_TYPE, type.name());
    }
}
