/*
 * Starts and stops the scoring plug-in. onEnable reads the config and messages, then opens the
 * database; if that fails, it logs the error and disables itself before any listener, command or
 * task exists. Only after the database opens is the ScoreService built and shared by the player
 * listener and the /jaltetec command. Two repeating server-thread tasks then save the cache and
 * refresh the leaderboard. onDisable hands the cached scores and names to the database shutdown so
 * they are written.
 */
package org.jaltetec.jaltetec;

import java.sql.SQLException;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;
import org.jaltetec.jaltetec.command.ScoreCommand;
import org.jaltetec.jaltetec.config.Settings;
import org.jaltetec.jaltetec.lang.LanguageManager;
import org.jaltetec.jaltetec.listener.PlayerListener;
import org.jaltetec.jaltetec.service.ScoreService;
import org.jaltetec.jaltetec.storage.DatabaseManager;

public final class JalteTec extends JavaPlugin {

    private DatabaseManager db;
    private ScoreService scores;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        Settings settings = new Settings(getConfig());
        LanguageManager lang = new LanguageManager(this);
        db = new DatabaseManager(this, settings);
        try {
            db.init();
        } catch (SQLException e) {
            getLogger().log(Level.SEVERE, "Could not open the database; disabling.", e);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        scores = new ScoreService(this, db, settings, lang);
        getServer().getPluginManager().registerEvents(new PlayerListener(scores, settings, lang), this);
        getCommand("jaltetec").setExecutor(new ScoreCommand(this, scores, db, lang));

        // Seconds become ticks at 20 per second, so 300 seconds gives 6000; that value is both the
        // first delay and the period.
        long saveTicks = settings.autoSaveSeconds * 20L;
        getServer().getScheduler().runTaskTimer(this, scores::saveAllAsync, saveTicks, saveTicks);
        // A zero delay fills the cached leaderboard straight away at start rather than one period
        // later.
        getServer().getScheduler().runTaskTimer(this, scores::refreshLeaderboardAsync, 0L,
                settings.leaderboardRefreshSeconds * 20L);
    }

    @Override
    public void onDisable() {
        // Null when the database failed to open and the plug-in disabled itself.
        if (scores != null) {
            db.shutdown(scores.snapshotScores(), scores.snapshotNames());
        }
    }
}
