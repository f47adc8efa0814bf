/*
 * Employee data: a UUID, a national role and an authorization code.
 */
package dk.telnovan.test.idp.model;

import java.util.UUID;

public interface Employee {
    UUID getUuid();

    String getNationalRole();

    String getAuthorizationCode();
}
