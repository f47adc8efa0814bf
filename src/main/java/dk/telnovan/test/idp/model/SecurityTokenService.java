/*
 * Security token service, located by a single URI.
 */
package dk.telnovan.test.idp.model;

import java.net.URI;

public interface SecurityTokenService {

    URI getUri();
}
