/*
 * Checks OsHome's rendezvous handling: where the home and viewer.json resolve, that publish writes
 * and replaces the endpoint as JSON, that read gives the endpoint or empty for bad content, and
 * that withdraw removes the file. Each test starts with neither file nor directory present.
 */
package de.dn.synapse.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

// The build sets SYNAPSE_HOME to the relative target/synapse-home.
class OsHomeTest {

    @BeforeEach
    void removeHome() throws Exception {
        // The file goes first, because Files.deleteIfExists throws on a directory that still holds
        // entries.
        OsHome.withdraw();
        Files.deleteIfExists(OsHome.directory());
    }

    @Test
    void findsHomeAndRendezvousFileFromRelativeOverride() {
        // The relative override is made absolute against the working directory.
        assertEquals(Path.of("target", "synapse-home").toAbsolutePath(), OsHome.directory());
        assertEquals(OsHome.directory().resolve("viewer.json"), OsHome.rendezvousFile());
    }

    @Test
    void publishCreatesHomeAndReplacesEarlierEndpoint() throws Exception {
        OsHome.publish(new OsHome.Endpoint(1, "old"));
        // The exact expected string also fixes key order and compact formatting, and shows the
        // second publish fully replaced the first.
        OsHome.publish(new OsHome.Endpoint(4711, "secret"));
        assertEquals("{\"controlPort\":4711,\"token\":\"secret\"}",
                Files.readString(OsHome.rendezvousFile()));
        assertFalse(Files.exists(OsHome.directory().resolve("viewer.json.tmp")));
    }

    @Test
    void readsPublishedEndpointTruncatingFractionalPort() throws Exception {
        OsHome.publish(new OsHome.Endpoint(8080, "t"));
        assertEquals(Optional.of(new OsHome.Endpoint(8080, "t")), OsHome.read());
        // A hand-written port of 8080.5 must read back as 8080, the fraction dropped.
        Files.writeString(OsHome.rendezvousFile(), "{\"controlPort\":8080.5,\"token\":\"t\"}");
        assertEquals(Optional.of(new OsHome.Endpoint(8080, "t")), OsHome.read());
    }

    /**
     * The inputs are: no port, a port given as a string, no token, a blank token, and an array
     * instead of an object; read must give empty for each rather than throw.
     */
    @ParameterizedTest
    @ValueSource(strings = {"{\"token\":\"t\"}", "{\"controlPort\":\"80\",\"token\":\"t\"}",
            "{\"controlPort\":80}", "{\"controlPort\":80,\"token\":\" \"}", "[80, \"t\"]"})
    void readIsEmptyForInvalidContent(String content) throws Exception {
        // The directory is made by hand because publish, which would create it, is not called.
        Files.createDirectories(OsHome.directory());
        Files.writeString(OsHome.rendezvousFile(), content);
        assertEquals(Optional.empty(), OsHome.read());
    }

    @Test
    void withdrawDeletesFileAndIsHarmlessWithoutOne() throws Exception {
        OsHome.publish(new OsHome.Endpoint(1, "t"));
        OsHome.withdraw();
        assertFalse(Files.exists(OsHome.rendezvousFile()));
        assertEquals(Optional.empty(), OsHome.read());
        // A second withdraw with no file present must not throw.
        OsHome.withdraw();
    }
}
