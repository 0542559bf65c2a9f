package com.ixverex.anticheat;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import standin.Server;

/**
 * Drives the VanguardAnticheat plug-in through the stand-in server in the build's test folder,
 * where the plug-in keeps plugins/VanguardAnticheat/database.db: console lines in, output lines out.
 */
abstract class PluginTest {

    static final Path CONFIG = Path.of("plugins/VanguardAnticheat/config.yml");

    Server server;

    @BeforeEach
    void start() throws IOException {
        if (Files.exists(Path.of("plugins"))) {
            try (Stream<Path> files = Files.walk(Path.of("plugins"))) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        enable();
    }

    void enable() {
        server = new Server(new File("."), null);
        try {
            server.load(new File("../classes"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        server.enable();
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /** Runs the lines and returns the output they gave. */
    List<String> run(String... lines) {
        int from = server.lines().size();
        for (String line : lines) {
            server.run(line);
        }
        return List.copyOf(server.lines().subList(from, server.lines().size()));
    }

    /** Changes one text in the saved config.yml and restarts the server on it. */
    void restartWith(String from, String to) throws IOException {
        Files.writeString(CONFIG, Files.readString(CONFIG).replace(from, to));
        server.stop();
        enable();
    }

    /** Restarts with one check's violation threshold in config.yml, which ships none, so its alert comes sooner. */
    void threshold(String type, String check, int vl) throws IOException {
        restartWith("\nauth:", "\nanticheat:\n  sensitivity:\n    " + type + ":\n      " + check + ":\n        violation-threshold: " + vl + "\nauth:");
    }
}
