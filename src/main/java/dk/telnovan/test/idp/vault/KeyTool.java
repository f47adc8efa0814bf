/*
 * Strips CA certificates from four fixed PKCS#12 keystores, reading each from an input directory
 * and writing it under the same name to an output directory. main checks the arguments and both
 * directories. It then checks that every input exists and that no output exists, and only after
 * that does it process any keystore, so a failed check exits before any file is written. Each
 * keystore is loaded through the BouncyCastle provider registered in the static initializer,
 * filtered by certificate subject, and stored again with the same password.
 */
package dk.telnovan.test.idp.vault;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * CLI that removes the intermediate and root certificates from the test p12 keystores.
 */
public class KeyTool {

    static {
        // Registering the provider here lets the "BC" lookup in
        // removeIntermediateAndRootCertifikates succeed; without it KeyStore.getInstance would
        // throw NoSuchProviderException.
        try {
            Security.addProvider(new BouncyCastleProvider());
        } catch (Exception e) {
            throw new RuntimeException("BouncyCastleProvider could not be installed", e);
        }
    }

    public static void main(String[] args) throws Exception {

        // Exit codes tell failures apart: 1 for the wrong argument count, 2 for a missing
        // directory, 3 for a missing input keystore and 4 for an existing output.
        if (args.length != 2) {
            System.err.println("usage KeyTool <inputdir> <outputdir>");
            System.exit(1);
        }

        var input = args[0];
        var output = args[1];

        if (!Files.isDirectory(Paths.get(input))) {
            System.err.println("Directory does not exist: " + input);
            System.exit(2);
        }
        if (!Files.isDirectory(Paths.get(output))) {
            System.err.println("Directory does not exist: " + output);
            System.exit(2);
        }

        var keystores = Arrays.asList(
                "NSP_Test_Identity_Provider_testorg.p12",
                "NSP_Test_Identity_Provider_sds.p12",
                "NSP_Test_Service_Consumer_testorg.p12",
                "NSP_Test_Service_Consumer_sds.p12"
        );

        // System.exit inside forEach ends the process at the first missing input, so only that one
        // path is reported.
        keystores
                .stream()
                .map(k -> Paths.get(input, k))
                .filter(path -> Files.notExists(path))
                .forEach(p -> {
                    System.err.println("Input file not found: " + p);
                    System.exit(3);
                });

        // Refusing existing outputs keeps earlier results, which Files.newOutputStream would
        // otherwise truncate.
        keystores
                .stream()
                .map(k -> Paths.get(output, k))
                .filter(path -> Files.exists(path))
                .forEach(p -> {
                    System.err.println("Output file already exist: " + p);
                    System.exit(4);
                });

        // An exception in one keystore is rethrown as a RuntimeException and stops the ones after
        // it.
        keystores.forEach(k -> removeIntermediateAndRootCertifikates(Paths.get(input, k), Paths.get(output, k)));
    }

    private static void removeIntermediateAndRootCertifikates(Path input, Path output) {

        try {
            System.out.println("Reading " + input.toAbsolutePath());

            KeyStore keyStore = KeyStore.getInstance("PKCS12", "BC");

            try (var stream = Files.newInputStream(input)) {
                // The same password is used again in store below, so each output opens with its
                // input's password.
                keyStore.load(stream, "Test1234".toCharArray());
            }

            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {

                String alias = aliases.nextElement();
                X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
                String subjectDN = certificate.getSubjectDN().getName();

                // An entry is deleted when its subject DN contains any of the three markers; for
                // example, a subject containing "rod-CA" is removed, while a certificate without
                // any marker keeps its entry.
                if (subjectDN.contains("Den Danske Stat") || subjectDN.contains("udstedende-CA") || subjectDN.contains("rod-CA")) {
                    System.out.println("\tRemoving certificate with alias '" + alias + "'");
                    keyStore.deleteEntry(alias);
                }
            }

            System.out.println("Writing " + output.toAbsolutePath());
            try (var stream = Files.newOutputStream(output)) {
                keyStore.store(stream, "Test1234".toCharArray());
            }
        }
        catch (Exception e) {
            // Wrapping the checked exceptions lets main call this method from a forEach lambda.
            throw new RuntimeException(e);
        }
    }
}
