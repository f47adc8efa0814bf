/*
 * Stand-in for the Seal library's OnBehalfOfClaim (not to be had here): the claim types the citizen flow maps to.
 */
package dk.sosi.seal.model;

public final class OnBehalfOfClaim {

    public enum OnBehalfOfClaimType {
        ParentalCustody, WardCustody, Procuration
    }
}
