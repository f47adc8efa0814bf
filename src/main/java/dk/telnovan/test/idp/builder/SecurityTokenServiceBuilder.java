/*
 * Sets the token service's URI with at, then build() produces the service.
 */
package dk.telnovan.test.idp.builder;

import dk.telnovan.test.idp.model.SecurityTokenService;

import java.net.URI;

public interface SecurityTokenServiceBuilder {

	SecurityTokenServiceBuilder at(URI uri);
	SecurityTokenService build();
}
