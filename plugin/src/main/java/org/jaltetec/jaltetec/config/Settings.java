/*
 * Reads config.yml once into final fields, with a default for each absent key. Most values are
 * read straight from the public fields, while the point limits, the mode and the Elo factor stay
 * private behind isEloMode, eloDelta and clamp. Killstreak rewards become a map from kill count to
 * bonus points.
 */
package org.jaltetec.jaltetec.config;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.jetbrains.annotations.NotNull;

/** The plug-in's config.yml, read once at start. */
public final class Settings {

    public final int initialPoints;
    public final int pointsAdd;
    public final int pointsSubtract;
    /**
     * The limits are read only through clamp.
     */
    private final int minPoints;
    private final int maxPoints;
    private final String pointsMode;
    private final int eloK;

    public final boolean antiFarmEnabled;
    public final boolean antiFarmSameIp;
    public final int antiFarmCooldownSeconds;

    public final boolean killstreakEnabled;
    public final boolean killstreakBroadcast;
    /** Kill count -> bonus points. */
    public final Map<Integer, Integer> killstreakRewards = new HashMap<>();

    public final int leaderboardSize;
    public final int leaderboardRefreshSeconds;
    public final int autoSaveSeconds;

    public final String dbType;
    public final String dbFile;
    public final String dbHost;
    public final int dbPort;
    public final String dbName;
    public final String dbUser;
    public final String dbPassword;

    public Settings(@NotNull ConfigurationSection c) {
        // With the defaults, each player starts on 1000 points, and a kill gives the killer +10
        // and takes 10 from the victim, as in 1010 and 990.
        initialPoints = c.getInt("points.initial", 1000);
        pointsAdd = c.getInt("points.add", 10);
        pointsSubtract = c.getInt("points.subtract", 10);
        minPoints = c.getInt("points.min", 0);
        // With no points.max set, scores have no upper limit below the int range.
        maxPoints = c.getInt("points.max", Integer.MAX_VALUE);
        // Only the text "elo", in any case, makes isEloMode true; any other text is treated as not
        // elo.
        pointsMode = c.getString("points.mode", "fixed");
        eloK = c.getInt("points.elo-k", 32);

        antiFarmEnabled = c.getBoolean("anti-farm.enabled", true);
        antiFarmSameIp = c.getBoolean("anti-farm.same-ip", true);
        antiFarmCooldownSeconds = c.getInt("anti-farm.cooldown-seconds", 300);

        killstreakEnabled = c.getBoolean("killstreak.enabled", true);
        killstreakBroadcast = c.getBoolean("killstreak.broadcast", true);
        // Without a rewards section, the map stays empty.
        ConfigurationSection rewards = c.getConfigurationSection("killstreak.rewards");
        if (rewards != null) {
            for (String kills : rewards.getKeys(false)) {
                // Every key must be integer text, so a reward line "3: 5" maps 3 kills to 5
                // points, while a non-numeric key makes the constructor throw
                // NumberFormatException.
                killstreakRewards.put(Integer.parseInt(kills), rewards.getInt(kills, 0));
            }
        }

        leaderboardSize = c.getInt("leaderboard.size", 10);
        // Both intervals are in seconds and are turned into ticks in JalteTec.
        leaderboardRefreshSeconds = c.getInt("leaderboard.refresh-seconds", 60);
        autoSaveSeconds = c.getInt("auto-save-seconds", 300);

        dbType = c.getString("database.type", "sqlite");
        dbFile = c.getString("database.file", "scores.db");
        dbHost = c.getString("database.host", "localhost");
        dbPort = c.getInt("database.port", 3306);
        dbName = c.getString("database.name", "jaltetec");
        dbUser = c.getString("database.user", "root");
        dbPassword = c.getString("database.password", "");
    }

    public boolean isEloMode() {
        return "elo".equalsIgnoreCase(pointsMode);
    }

    /** round(K x (1 - E)), E being the killer's expected score against the victim. */
    public int eloDelta(int killerScore, int victimScore) {
        // For a killer on 1000 and a victim on 1400, the exponent is 1, so E = 1/11, about 0.091,
        // and 32 x 0.909 rounds to 29; equal scores give E = 0.5 and a delta of 16.
        double expected = 1.0 / (1.0 + Math.pow(10, (victimScore - killerScore) / 400.0));
        // Because E lies between 0 and 1, a positive K gives a delta from 0 up to K, and a far
        // stronger killer can get 0.
        return (int) Math.round(eloK * (1 - expected));
    }

    public int clamp(int score) {
        // The minimum is applied last, so it wins if it exceeds the maximum; with min 995 and max
        // 1005, 1010 becomes 1005 and 990 becomes 995.
        return Math.max(minPoints, Math.min(maxPoints, score));
    }
}
