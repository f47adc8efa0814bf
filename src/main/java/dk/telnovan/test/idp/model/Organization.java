/*
 * Organization given by a display name and an identifier.
 */
package dk.telnovan.test.idp.model;

public interface Organization {

    String getName();

    String getIdentifier();
}
