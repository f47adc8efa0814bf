/*
 * Checks that each STS variant's URI is a base joined with a fixed service path. The test1 base
 * comes from a system property, and the test2 base comes from a built-in default once its property
 * is cleared.
 */
package dk.telnovan.test.idp;

import java.net.URI;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class NspSecurityTokenServicesTest {

    @Test
    void uriIsBasePlusPathWithTheBaseFromTheSystemPropertyElseTheDefaultHost() {
        String saved = System.getProperty("ntidp.sts.test1");
        try {
            System.setProperty("ntidp.sts.test1", "http://localhost:1");
            // Clearing test2's property forces the default base for the test2 assertions.
            System.clearProperty("ntidp.sts.test2");
            assertEquals(URI.create("http://localhost:1/sts/services/Bst2Idws"), NspSecurityTokenServices.BST2IDWS.test1().build().getUri());
            assertEquals(URI.create("http://localhost:1/sts/services/BST2SOSI"), NspSecurityTokenServices.BST2SOSI.test1().build().getUri());
            assertEquals(URI.create("http://localhost:1/sts/services/NewSecurityTokenService"), NspSecurityTokenServices.STS.test1().build().getUri());
            String test2 = "https://test2.sts-host.example:8443/sts/services/";
            assertEquals(URI.create(test2 + "Bst2Idws"), NspSecurityTokenServices.BST2IDWS.test2().build().getUri());
            assertEquals(URI.create(test2 + "BST2SOSI"), NspSecurityTokenServices.BST2SOSI.test2().build().getUri());
            assertEquals(URI.create(test2 + "NewSecurityTokenService"), NspSecurityTokenServices.STS.test2().build().getUri());
        } finally {
            // A property that was unset is cleared again, because setProperty rejects a null
            // value.
            if (saved == null) {
                System.clearProperty("ntidp.sts.test1");
            } else {
                System.setProperty("ntidp.sts.test1", saved);
            }
        }
    }
}
