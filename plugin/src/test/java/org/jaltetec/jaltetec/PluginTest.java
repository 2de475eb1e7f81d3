/*
 * Base of the end-to-end tests. start writes an edited copy of the shipped config.yml into a fresh
 * temporary data folder and loads the plug-in into a StandInServer. run types lines and lets
 * scheduled work settle after each one, so later assertions see finished database writes. last,
 * stored and sql let tests inspect chat output and the database directly, and the server is
 * stopped after every test.
 */
package org.jaltetec.jaltetec;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

/** Starts the plug-in in the stand-in server, as its jar would be, on a temporary data folder. */
abstract class PluginTest {

    /**
     * JUnit gives each test a new folder, so no database or config carries over between tests.
     */
    @TempDir
    File dir;
    StandInServer server;
    /**
     * The edits are kept so restart can rebuild the same config.
     */
    private String[] edits;

    /** Starts with the shipped config.yml, each "old" text replaced by the "new" one after it. */
    void start(String... edits) throws Exception {
        this.edits = edits;
        String config = new String(getClass().getResourceAsStream("/config.yml").readAllBytes(), StandardCharsets.UTF_8);
        // Edits come in old/new pairs; String.replace changes every occurrence of the old text,
        // and an odd count fails with an index error.
        for (int i = 0; i < edits.length; i += 2) {
            config = config.replace(edits[i], edits[i + 1]);
        }
        // connect reads scores.db from this same folder.
        File data = new File(dir, "plugins/JalteTec");
        data.mkdirs();
        Files.writeString(new File(data, "config.yml").toPath(), config);
        server = new StandInServer(dir);
        server.load(getClass().getClassLoader());
        // Settling lets the tasks scheduled in onEnable run, such as the first leaderboard
        // refresh.
        server.settle();
    }

    /** Runs typed lines, each after the tasks of the one before have settled. */
    void run(String... lines) throws Exception {
        for (String line : lines) {
            server.exec(line);
            // Settling after each line makes asynchronous database work finish before the next
            // line runs.
            server.settle();
        }
    }

    /** Stops and starts again on the same data folder and settings. */
    void restart() throws Exception {
        server.stop();
        // The folder is kept, so the database survives the restart.
        start(edits);
    }

    String last(String player) {
        // "console" is read as the console's messages; any other name is a player.
        List<String> messages = player.equals("console") ? server.console.messages : server.player(player).messages;
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1);
    }

    Connection connect() throws SQLException {
        // This default path matches database.file, scores.db, in the plug-in's data folder.
        return DriverManager.getConnection("jdbc:sqlite:" + new File(dir, "plugins/JalteTec/scores.db"));
    }

    void sql(String statement) throws SQLException {
        try (Connection c = connect()) {
            c.createStatement().executeUpdate(statement);
        }
    }

    /** The stored score, or null without a row. */
    Integer stored(String name) throws SQLException {
        // The lookup is by exact name, and null means there is no row, for example after DELETE
        // FROM player_scores.
        try (Connection c = connect(); var ps = c.prepareStatement("SELECT score FROM player_scores WHERE name = ?")) {
            ps.setString(1, name);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getInt(1) : null;
        }
    }

    @AfterEach
    void stopServer() {
        // server is null when start was never reached.
        if (server != null) {
            server.stop();
        }
    }
}
