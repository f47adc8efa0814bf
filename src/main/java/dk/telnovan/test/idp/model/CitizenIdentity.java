/*
 * Identity for a citizen, adding the citizen's details to the common accessors.
 */
package dk.telnovan.test.idp.model;

public interface CitizenIdentity extends Identity {

    Citizen getCitizen();
}
