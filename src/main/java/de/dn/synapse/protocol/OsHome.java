package de.dn.synapse.protocol;

import de.dn.jsd.api.json.Json;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The per-user Synapse Home directory. It holds the rendezvous file through which a
 * running viewer publishes its control endpoint. Resolved from the {@code SYNAPSE_HOME}
 * environment override, else {@code ~/.synapse}.
 */
public final class OsHome {

    private static final String RENDEZVOUS_FILE = "viewer.json";

    private OsHome() { }

    /** The Synapse Home directory. */
    public static Path directory() {
        String override = System.getenv("SYNAPSE_HOME");
        // An unset or blank override falls back to the home directory.
        Path dir = (override != null && !override.isBlank())
                ? Path.of(override)
                : Path.of(System.getProperty("user.home"), ".synapse");
        // A relative override resolves against the working directory at call time.
        return dir.toAbsolutePath();
    }

    /** The rendezvous file a running viewer publishes its control endpoint to. */
    public static Path rendezvousFile() {
        return directory().resolve(RENDEZVOUS_FILE);
    }

    /** A viewer's control endpoint: its port and token. */
    public record Endpoint(int controlPort, String token) { }

    /** Publishes {@code endpoint} to the rendezvous file, replacing any earlier one. */
    public static void publish(Endpoint endpoint) throws IOException {
        Path file = rendezvousFile();
        // The first publish may come before the directory exists.
        Files.createDirectories(file.getParent());
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("controlPort", endpoint.controlPort());
        content.put("token", endpoint.token());
        // Write to a sibling temp file, then move it into place (atomically where supported).
        Path temp = file.resolveSibling(RENDEZVOUS_FILE + ".tmp");
        Files.writeString(temp, Json.write(content), StandardCharsets.UTF_8);
        try {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // Falls back to a plain replacing move, so a reader may briefly see a partial file
            // there.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Reads the published control endpoint, or empty when the file is missing or invalid. */
    public static Optional<Endpoint> read() {
        Path file = rendezvousFile();
        try {
            Map<String, Object> content = Json.parseObject(
                    Files.readString(file, StandardCharsets.UTF_8));
            Object port = content.get("controlPort");
            Object token = content.get("token");
            // A missing or non-numeric port, or a missing or blank token, yields empty. A
            // fractional port such as 8080.5 is truncated to 8080.
            if (port instanceof Number n && token instanceof String t && !t.isBlank()) {
                return Optional.of(new Endpoint(n.intValue(), t));
            }
            return Optional.empty();
        } catch (IOException | RuntimeException e) {
            return Optional.empty();
        }
    }

    /** Deletes the rendezvous file, if present. */
    public static void withdraw() {
        try {
            Files.deleteIfExists(rendezvousFile());
        } catch (IOException ignored) {
            // Best effort.
        }
    }
}
