/*
 * Supplies security token service builders aimed at fixed service paths on two test environments,
 * grouped by service in nested classes with one test1 and one test2 method each. Each base URL is
 * read from a system property at call time, falling back to a built-in default host.
 */
package dk.telnovan.test.idp;

import dk.telnovan.test.idp.builder.Builders;
import dk.telnovan.test.idp.builder.SecurityTokenServiceBuilder;

import java.net.URI;

public class NspSecurityTokenServices {
	public static class BST2IDWS {
		public static SecurityTokenServiceBuilder test1() {
			// The path is appended by plain concatenation, so a base value ending in a slash gives
			// a double slash, and a malformed result makes URI.create throw
			// IllegalArgumentException.
			final String url = System.getProperty("ntidp.sts.test1", "https://test1.sts-host.example:8443");
			return Builders.securityTokenService().at(URI.create(url + "/sts/services/Bst2Idws"));
		}

		public static SecurityTokenServiceBuilder test2() {
			// The test2 methods read a different property than test1, so the two environments can
			// be redirected separately.
			final String url = System.getProperty("ntidp.sts.test2", "https://test2.sts-host.example:8443");
			return Builders.securityTokenService().at(URI.create(url + "/sts/services/Bst2Idws"));
		}
	}

	/**
	 * Same hosts and properties as above; only the service path differs.
	 */
	public static class BST2SOSI {
		public static SecurityTokenServiceBuilder test1() {
			final String url = System.getProperty("ntidp.sts.test1", "https://test1.sts-host.example:8443");
			return Builders.securityTokenService().at(URI.create(url + "/sts/services/BST2SOSI"));
		}

		public static SecurityTokenServiceBuilder test2() {
			final String url = System.getProperty("ntidp.sts.test2", "https://test2.sts-host.example:8443");
			return Builders.securityTokenService().at(URI.create(url + "/sts/services/BST2SOSI"));
		}
	}

	public static class STS {
		public static SecurityTokenServiceBuilder test1() {
			final String url = System.getProperty("ntidp.sts.test1", "https://test1.sts-host.example:8443");
			return Builders.securityTokenService().at(URI.create(url + "/sts/services/NewSecurityTokenService"));
		}

		public static SecurityTokenServiceBuilder test2() {
			final String url = System.getProperty("ntidp.sts.test2", "https://test2.sts-host.example:8443");
			return Builders.securityTokenService().at(URI.create(url + "/sts/services/NewSecurityTokenService"));
		}
	}
}
