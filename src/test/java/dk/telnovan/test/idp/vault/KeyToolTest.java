/*
 * Tests the KeyTool command-line program by running it in a child JVM and judging it by its exit
 * status and the keystores it writes. inputs() fills an "in" folder with the names in KEYSTORES,
 * each a copy of one test resource. keyTool() builds the java command line, appends the given
 * arguments and waits for the exit code. Each test gets its own temporary directory from JUnit, so
 * the tests share no files.
 */
package dk.telnovan.test.idp.vault;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static dk.telnovan.test.idp.TestSupport.PASSWORD;
import static org.junit.jupiter.api.Assertions.assertEquals;

class KeyToolTest {
    /**
     * KeyTool reads these names from the input folder and writes the same names to the output
     * folder; the exit-code test depends on entries 0 and 3.
     */
    static final String[] KEYSTORES = {"NSP_Test_Identity_Provider_testorg.p12", "NSP_Test_Identity_Provider_sds.p12",
            "NSP_Test_Service_Consumer_testorg.p12", "NSP_Test_Service_Consumer_sds.p12"};

    @Test
    void caEntriesAreRemovedAndTheKeyEntryKept(@TempDir Path dir) throws Exception {
        Path in = inputs(dir);
        Path out = Files.createDirectory(dir.resolve("out"));
        // Two arguments, the input folder then an empty existing output folder, is the success
        // case with exit code 0.
        assertEquals(0, keyTool(in.toString(), out.toString()));
        for (String name : KEYSTORES) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream stream = Files.newInputStream(out.resolve(name))) {
                // The output is opened with the same PASSWORD as the input, so KeyTool must keep
                // the store password.
                keyStore.load(stream, PASSWORD);
            }
            // Comparing whole lists checks that exactly one alias is left and that it is "test",
            // the key entry.
            assertEquals(List.of("test"), Collections.list(keyStore.aliases()));
        }
    }

    @Test
    void exitCodesTellUsageMissingFolderMissingInputAndExistingOutput(@TempDir Path dir) throws Exception {
        Path in = inputs(dir);
        Path out = Files.createDirectory(dir.resolve("out"));
        // Exit codes: one argument gives 1, a missing output folder gives 2, an output file that
        // already exists gives 4.
        assertEquals(1, keyTool(in.toString()));
        assertEquals(2, keyTool(in.toString(), dir.resolve("none").toString()));
        Files.copy(in.resolve(KEYSTORES[0]), out.resolve(KEYSTORES[0]));
        assertEquals(4, keyTool(in.toString(), out.toString()));
        // The copy from the step above is still in out, so both failures hold here; the expected 3
        // shows that a missing input is reported ahead of an existing output.
        Files.delete(in.resolve(KEYSTORES[3]));
        assertEquals(3, keyTool(in.toString(), out.toString()));
    }

    /** The four keystores, each with a key entry and two CA certificates. */
    private static Path inputs(Path dir) throws IOException {
        Path in = Files.createDirectory(dir.resolve("in"));
        for (String name : KEYSTORES) {
            // The same multi-entry resource is copied under all four names.
            try (InputStream stream = KeyToolTest.class.getResourceAsStream("/keys/multi.p12")) {
                Files.copy(stream, in.resolve(name));
            }
        }
        return in;
    }

    /** Runs KeyTool in a child JVM, since it calls System.exit. */
    private static int keyTool(String... args) throws Exception {
        // Using java.home and java.class.path makes the child run on the same Java and with the
        // same classes as the test.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), KeyTool.class.getName()));
        command.addAll(List.of(args));
        // Nothing reads the child's output, so it is merged and discarded rather than left in a
        // pipe; waitFor blocks until the child exits and returns its status.
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
    }
}
