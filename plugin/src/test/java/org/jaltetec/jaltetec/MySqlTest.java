/*
 * Points both the shipped config and the test's own database queries at a MySQL server named by
 * the MYSQL_* variables, so the same join, kill and restart path runs through the MySQL storage
 * code. It runs only when MYSQL_USER is non-empty.
 */
package org.jaltetec.jaltetec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;

/** database.type: mysql, against the server that .ci/run starts and names in MYSQL_* variables. */
@EnabledIfEnvironmentVariable(named = "MYSQL_USER", matches = ".+")
class MySqlTest extends PluginTest {

    @Override
    Connection connect() throws SQLException {
        // stored and sql from PluginTest use this connection, so their checks read the MySQL table
        // instead of the SQLite file.
        return DriverManager.getConnection("jdbc:mysql://" + System.getenv("MYSQL_HOST") + ":" + System.getenv("MYSQL_PORT")
                + "/" + System.getenv("MYSQL_DATABASE"), System.getenv("MYSQL_USER"), System.getenv("MYSQL_PASSWORD"));
    }

    @Override
    void start(String... edits) throws Exception {
        // These old/new pairs replace lines of the shipped config; restart also calls this
        // override, so the restarted server stays on MySQL.
        super.start("type: sqlite", "type: mysql", "host: localhost", "host: " + System.getenv("MYSQL_HOST"),
                "port: 3306", "port: " + System.getenv("MYSQL_PORT"), "name: jaltetec", "name: " + System.getenv("MYSQL_DATABASE"),
                "user: jaltetec", "user: " + System.getenv("MYSQL_USER"), "password: ''", "password: '" + System.getenv("MYSQL_PASSWORD") + "'");
    }

    @Test
    void joinKillAndReload() throws Exception {
        // The table is dropped first so a row left by an earlier run cannot change the starting
        // scores.
        sql("DROP TABLE IF EXISTS player_scores");
        start();
        run("join Alice 127.0.0.2", "join Bob 127.0.0.3", "death Bob Alice");
        // Alice starts on 1000 and gains 10 for the kill.
        assertEquals(1010, stored("Alice"));
        assertEquals(990, stored("Bob"));
        restart();
        run("join Bob 127.0.0.3");
        // After restart, rejoining loads Bob's 990 from MySQL, and his join message ends with it.
        assertTrue(last("Bob").endsWith("990"), last("Bob"));
    }
}
