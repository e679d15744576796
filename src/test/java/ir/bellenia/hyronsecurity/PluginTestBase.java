package ir.bellenia.hyronsecurity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.StandInServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/** Starts the stand-in server as the start does, with the plug-ins' data folders in a temporary folder. */
abstract class PluginTestBase {

    /**
     * JUnit gives each test a new folder, so no config or data carries over.
     */
    @TempDir
    File pluginsFolder;
    StandInServer server;
    /** Every message logged while the server runs. */
    final List<String> log = new ArrayList<>();
    private final Handler logHandler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            // Raw message text: parameters are not filled in.
            log.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    /** Writes config as HyronSecurity's config.yml (none when null) and starts the server. */
    StandInServer start(String config, String... only) throws Exception {
        if (config != null) {
            Files.createDirectories(configFile().getParent());
            Files.writeString(configFile(), config);
        }
        // Added to the root logger before the server starts, so enable messages are caught.
        Logger.getLogger("").addHandler(logHandler);
        // only limits which plug-ins load; naming none loads all.
        return server = StandInServer.start(pluginsFolder, only);
    }

    Path configFile() {
        return pluginsFolder.toPath().resolve("HyronSecurity/config.yml");
    }

    @AfterEach
    void stop() {
        if (server != null) server.stop();
        Logger.getLogger("").removeHandler(logHandler);
    }
}
