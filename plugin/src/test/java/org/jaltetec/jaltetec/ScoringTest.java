/*
 * Scoring end to end through the listener, the service and the database. It covers initial points
 * on join, fixed and Elo kill points, anti-farm by shared IP and by a repeated pair inside the
 * cooldown, killstreak bonuses and their broadcast, clamping, and that quitting, stopping and
 * failed loads leave the stored rows right. Each test starts from the shipped config with a few
 * edited lines.
 */
package org.jaltetec.jaltetec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Joins, kills, anti-farm, streaks and saving, through the listener, the service and the database. */
class ScoringTest extends PluginTest {

    void joinBoth() throws Exception {
        // The two players have different IPs, so same-IP anti-farm does not block their kills.
        run("join Alice 127.0.0.2", "join Bob 127.0.0.3");
    }

    @Test
    void joinGivesInitialPointsAndWritesRow() throws Exception {
        start();
        run("join Alice 127.0.0.2");
        assertTrue(last("Alice").contains("Alice") && last("Alice").endsWith("1000"), last("Alice"));
        assertEquals(1000, stored("Alice"));
    }

    @Test
    void fixedKillMovesBothScoresAndOtherDeathsGiveNone() throws Exception {
        start();
        joinBoth();
        // "death Bob Alice" kills Bob with Alice as the killer.
        run("death Bob Alice");
        assertTrue(last("Alice").contains("+10") && last("Alice").contains("1010"), last("Alice"));
        assertTrue(last("Bob").contains("-10") && last("Bob").contains("990"), last("Bob"));
        assertEquals(1010, stored("Alice"));
        assertEquals(990, stored("Bob"));

        int before = server.player("Alice").messages.size();
        // A death with no killer and a self-kill change nothing and send Alice no message.
        run("death Alice", "death Alice Alice");
        assertEquals(1010, stored("Alice"));
        assertEquals(before, server.player("Alice").messages.size());
    }

    @Test
    void eloKillIsZeroSumByTheFormula() throws Exception {
        start("mode: fixed", "mode: elo");
        joinBoth();
        // Alice is set to 1200 first so that the two scores differ.
        run("console /jaltetec set Alice 1200", "death Bob Alice");
        // E = 1 / (1 + 10^((1000 - 1200) / 400)) = 0.760; round(32 x 0.240) = 8
        assertEquals(1208, stored("Alice"));
        // Bob loses exactly what Alice gains: 1000 - 8 = 992.
        assertEquals(992, stored("Bob"));
        assertTrue(last("Alice").contains("+8"), last("Alice"));
    }

    @Test
    void antiFarmBlocksSameIpAndRepeatedPair() throws Exception {
        start();
        // Carol shares Alice's IP, so her kill gives no points.
        run("join Alice 127.0.0.2", "join Carol 127.0.0.2", "death Carol Alice");
        assertEquals(1000, stored("Alice"));
        // The same pair again within the 300-second cooldown gives nothing, so 1010 and 990 stay.
        run("join Bob 127.0.0.3", "death Bob Alice", "death Bob Alice");
        assertEquals(1010, stored("Alice"));
        assertEquals(990, stored("Bob"));
    }

    @Test
    void streakPaysAtExactCountAndDeathResetsIt() throws Exception {
        start("cooldown-seconds: 300", "cooldown-seconds: 0", "3: 5", "2: 7");
        joinBoth();
        run("death Bob Alice", "death Bob Alice");
        // 1000 + 10 + 10 + 7 = 1027.
        assertEquals(1027, stored("Alice"));
        // The broadcast is on by default, so even the victim sees the streak line.
        assertTrue(last("Bob").contains("streak of 2") && last("Bob").contains("+7"), last("Bob"));
        // Alice's natural death resets her streak, so two more kills pay the bonus again: 1027 +
        // 10 + 10 + 7 = 1054.
        run("death Alice", "death Bob Alice", "death Bob Alice");
        assertEquals(1054, stored("Alice"));
    }

    @Test
    void streakWithoutBroadcastGoesToKillerAlone() throws Exception {
        start("cooldown-seconds: 300", "cooldown-seconds: 0", "3: 5", "2: 7", "broadcast: true", "broadcast: false");
        joinBoth();
        run("death Bob Alice", "death Bob Alice");
        assertTrue(last("Alice").contains("streak of 2"), last("Alice"));
        // With broadcast off, Bob never sees a streak line.
        assertFalse(server.player("Bob").messages.stream().anyMatch(m -> m.contains("streak")));
    }

    @Test
    void scoresStopAtConfiguredLimits() throws Exception {
        start("min: 0", "min: 995", "max: 1000000", "max: 1005");
        joinBoth();
        run("death Bob Alice");
        // 1010 is held at the 1005 maximum, and 990 at the 995 minimum.
        assertEquals(1005, stored("Alice"));
        assertEquals(995, stored("Bob"));
    }

    @Test
    void quitSavesAndRejoinLoads() throws Exception {
        start();
        joinBoth();
        run("death Bob Alice");
        // The rows are deleted so that only the quit save can bring Bob's row back.
        sql("DELETE FROM player_scores");
        run("quit Bob");
        assertEquals(990, stored("Bob"));
        run("join Bob 127.0.0.3");
        // Rejoining loads the 990 that quitting wrote.
        assertTrue(last("Bob").endsWith("990"), last("Bob"));
    }

    @Test
    void failedLoadNeverOverwritesTheStoredScore() throws Exception {
        start();
        joinBoth();
        run("console /jaltetec set Bob 1500", "quit Bob");
        // With the table hidden, Bob's load on join fails.
        sql("ALTER TABLE player_scores RENAME TO held");
        run("join Bob 127.0.0.3");
        sql("ALTER TABLE held RENAME TO player_scores");
        // Bob's unloaded state must not reach the row, so the earlier 1500 has to survive the kill
        // and the quit.
        run("death Bob Alice", "quit Bob");
        assertEquals(1500, stored("Bob"));
    }

    @Test
    void stopWritesEveryOnlinePlayer() throws Exception {
        start();
        joinBoth();
        run("death Bob Alice");
        sql("DELETE FROM player_scores");
        // Stopping runs onDisable, which writes both online players even though their rows were
        // deleted.
        server.stop();
        assertEquals(1010, stored("Alice"));
        assertEquals(990, stored("Bob"));
    }
}
