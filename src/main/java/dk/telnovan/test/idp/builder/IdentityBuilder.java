package dk.telnovan.test.idp.builder;

import dk.telnovan.test.idp.model.Identity;

/**
 * A builder of {@link Identity} instances.
 *
 */
public interface IdentityBuilder {

	/**
	 * Builds the {@link Identity} this builder represents.
	 * This method will not create defensive copies.
	 * @return the resulting {@link Identity} instance
	 */
	Identity build();
}
