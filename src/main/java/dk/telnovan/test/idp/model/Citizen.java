/*
 * Citizen identifier, plus an identifier and a basis for acting on someone's behalf.
 */
package dk.telnovan.test.idp.model;

public interface Citizen {
    String getIdentifier();

    String getOnBehalfOfIdentifier();

    OnBehalfOfType getOnBehalfOfType();

    enum OnBehalfOfType {
        ParentalCustody, GuardianCustody, PowerOfAttorney
    }
}
