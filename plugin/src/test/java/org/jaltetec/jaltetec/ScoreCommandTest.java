/*
 * Drives /jaltetec as players and the console type it. Each test checks the last chat line and the
 * stored row: lookups of self, online and offline players, the cached top versus a fresh one, set,
 * add and take on loaded and offline players, and refusals such as no permission, bad arguments
 * and a missing table.
 */
package org.jaltetec.jaltetec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** /jaltetec, as players and the console type it. */
class ScoreCommandTest extends PluginTest {

    @Test
    void scoreOfSelfOfOnlineAndOfOfflinePlayers() throws Exception {
        start();
        // Alice kills Bob, giving 1010 and 990 with the default fixed points.
        run("join Alice 127.0.0.2", "join Bob 127.0.0.3", "death Bob Alice", "Alice /jaltetec");
        assertTrue(last("Alice").contains("Alice") && last("Alice").contains("1010"), last("Alice"));
        // Lower-case "bob" still finds online Bob.
        run("Alice /jaltetec score bob");
        assertTrue(last("Alice").contains("Bob") && last("Alice").contains("990"), last("Alice"));
        // After quitting, Bob is not loaded, so add and score both go to the database: 990 + 5 =
        // 995.
        run("quit Bob", "console /jaltetec add Bob 5", "Alice /jaltetec score Bob");
        assertTrue(last("Alice").contains("995"), last("Alice"));
        run("Alice /jaltetec score Nobody");
        assertTrue(last("Alice").contains("No score stored for Nobody"), last("Alice"));
    }

    @Test
    void topFromCacheAndFresh() throws Exception {
        // With leaderboard size 1, the cached top holds one row.
        start("size: 10", "size: 1");
        // Bob kills Alice, so Bob has 1010 and Alice 990.
        run("join Alice 127.0.0.2", "join Bob 127.0.0.3", "death Alice Bob");
        restart();
        // Alice now has 990 + 50 = 1040, but the cached top was taken at start, when Bob led.
        run("join Alice 127.0.0.2", "console /jaltetec add Alice 50", "Alice /jaltetec top");
        List<String> m = server.player("Alice").messages;
        // The snapshot taken at start: one row, before Alice's 50 points.
        assertTrue(m.get(m.size() - 2).contains("Top 1"), m.toString());
        assertTrue(last("Alice").matches(".*#1 .*Bob.* 1010"), last("Alice"));
        // A count asks the database again, and it returns both rows even though size is 1.
        run("Alice /jaltetec top 5");
        // The header sits three messages from the end, followed by the two rank lines.
        assertTrue(m.get(m.size() - 3).contains("Top 2"), m.toString());
        assertTrue(m.get(m.size() - 2).matches(".*#1 .*Alice.* 1040"), m.toString());
        assertTrue(last("Alice").matches(".*#2 .*Bob.* 1010"), last("Alice"));
    }

    @Test
    void adjustOnlineAndOfflinePlayers() throws Exception {
        start();
        // Bob gets a stored 1000 but is no longer loaded.
        run("join Alice 127.0.0.2", "join Bob 127.0.0.3", "quit Bob");
        // Alice goes 50, then 55, then 45, and each change is saved at once.
        run("console /jaltetec set Alice 50", "console /jaltetec add Alice 5", "console /jaltetec take Alice 10");
        assertTrue(last("console").contains("Alice now has 45"), last("console"));
        assertEquals(45, stored("Alice"));
        // The offline path echoes "bob" as typed while updating Bob's row.
        run("console /jaltetec add bob 5");
        assertTrue(last("console").contains("bob now has 1005"), last("console"));
        assertEquals(1005, stored("Bob"));
        // 1005 - 2000 would be -995; the stored 0 matches the default points.min.
        run("console /jaltetec take Bob 2000");
        assertEquals(0, stored("Bob"));
        run("console /jaltetec set Bob 7");
        assertEquals(7, stored("Bob"));
        // With no row, the reply is not_found.
        run("console /jaltetec add Nobody 5");
        assertTrue(last("console").contains("No score stored for Nobody"), last("console"));
    }

    @Test
    void refusalsAndDatabaseFailure() throws Exception {
        start();
        // Bob gets no_permission, and Alice's row keeps its 1000.
        run("join Alice 127.0.0.2", "join Bob 127.0.0.3", "Bob /jaltetec set Alice 1");
        assertTrue(last("Bob").contains("permission"), last("Bob"));
        assertEquals(1000, stored("Alice"));
        // A non-numeric amount gets the usage text.
        run("console /jaltetec add Alice x");
        assertTrue(last("console").contains("Usage"), last("console"));
        // set with no player or amount, and score with no name, both get the usage text.
        run("console /jaltetec set", "Bob /jaltetec score");
        assertTrue(last("console").contains("Usage") && last("Bob").contains("Usage"), last("Bob"));
        // Carol is not online, so her adjust goes to the database, which fails once the table is
        // gone.
        sql("DROP TABLE player_scores");
        run("console /jaltetec add Carol 5");
        assertTrue(last("console").contains("Database error"), last("console"));
    }
}
