package org.jaltetec.jaltetec.service;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jaltetec.jaltetec.config.Settings;
import org.jaltetec.jaltetec.lang.LanguageManager;
import org.jaltetec.jaltetec.storage.DatabaseManager;
import org.jaltetec.jaltetec.storage.ScoreEntry;

/**
 * The domain layer: an in-memory cache of loaded scores layered over the async
 * {@link DatabaseManager}. Also caches a leaderboard snapshot.
 */
public final class ScoreService {

    private final JavaPlugin plugin;
    private final DatabaseManager db;
    private final Settings settings;
    private final LanguageManager lang;

    /** uuid -> current (online) score. Only loaded players are present. */
    private final Map<UUID, Integer> cache = new ConcurrentHashMap<>();
    /** uuid -> last-known name, for display and DB persistence. */
    private final Map<UUID, String> names = new ConcurrentHashMap<>();

    /** Last computed leaderboard snapshot; swapped from the async pool, read anywhere. */
    private volatile List<ScoreEntry> leaderboard = Collections.emptyList();

    public ScoreService(
            @NotNull JavaPlugin plugin,
            @NotNull DatabaseManager db,
            @NotNull Settings settings,
            @NotNull LanguageManager lang) {
        this.plugin = plugin;
        this.db = db;
        this.settings = settings;
        this.lang = lang;
    }

    // ---------------------------------------------------------------- lifecycle

    /**
     * Asynchronously loads a player's score (persisting the initial points if
     * missing). The callback fires on the main thread with the resulting value.
     */
    public void loadAsync(@NotNull Player player, @NotNull IntConsumer onLoaded) {
        UUID id = player.getUniqueId();
        names.put(id, player.getName());
        // Both branches run through runSync, so the cache and messaging are touched on the main
        // thread while the plugin is enabled.
        db.loadScore(id).whenComplete((stored, error) -> runSync(() -> {
            if (error != null) {
                if (player.isOnline()) {
                    lang.send(player, "db_error", "%error%", "load");
                }
                // The player stays unloaded, so no save overwrites the stored score.
                return;
            }
            int value = stored != null ? stored : settings.initialPoints;
            cache.put(id, value);
            names.put(id, player.getName());
            if (stored == null) {
                // Persist the initial row immediately so the leaderboard sees it.
                db.save(id, player.getName(), value)
                        .whenComplete((v, e) -> logIfError(e, "persist initial points"));
            }
            if (player.isOnline()) {
                onLoaded.accept(value);
            }
        }));
    }

    /** Whether a player's score is loaded and ready. */
    public boolean isLoaded(@NotNull UUID id) {
        return cache.containsKey(id);
    }

    // ------------------------------------------------------------------ points

    public int get(@NotNull UUID id) {
        // Unloaded players read as initialPoints, not as absent. Use isLoaded to tell the two
        // apart.
        return cache.getOrDefault(id, settings.initialPoints);
    }

    /** Sets the in-memory score (clamped). */
    public int setOnline(@NotNull UUID id, int value) {
        // Every write goes through clamp, so an addition past the range saturates at the limit.
        int clamped = settings.clamp(value);
        cache.put(id, clamped);
        return clamped;
    }

    public int addOnline(@NotNull UUID id, int delta) {
        // Read-then-write is not atomic. Callers must not add to the same id from two threads at
        // once.
        return setOnline(id, get(id) + delta);
    }

    /** Records a fresh display name. */
    public void rememberName(@NotNull UUID id, @NotNull String name) {
        names.put(id, name);
    }

    // ----------------------------------------------------------------- storage

    /** Persists one cached player asynchronously. */
    public void saveAsync(@NotNull UUID id) {
        // Unloaded ids are skipped, so this never creates a row for them.
        if (!cache.containsKey(id)) {
            return;
        }
        // Falls back to the UUID string when no name is known.
        String name = names.getOrDefault(id, id.toString());
        db.save(id, name, cache.get(id)).whenComplete((v, e) -> logIfError(e, "save player"));
    }

    /** Saves one player and evicts them from the cache. */
    public void unloadAsync(@NotNull UUID id) {
        if (!cache.containsKey(id)) {
            return;
        }
        String name = names.getOrDefault(id, id.toString());
        int score = cache.get(id);
        // Eviction waits for the save to finish, successful or not. Until then the score stays
        // readable from the cache.
        db.save(id, name, score).whenComplete((v, e) -> {
            logIfError(e, "save player on quit");
            cache.remove(id);
            names.remove(id);
        });
    }

    /** Asynchronously persists every cached player. */
    public void saveAllAsync() {
        if (cache.isEmpty()) {
            return;
        }
        // Copies give the async batch a fixed snapshot while the live maps keep changing.
        db.saveBatch(new HashMap<>(cache), new HashMap<>(names))
                .whenComplete((v, e) -> logIfError(e, "auto-save"));
    }

    // ------------------------------------------------------------- leaderboard

    /** Refreshes the cached leaderboard snapshot from the database. */
    public void refreshLeaderboardAsync() {
        db.top(settings.leaderboardSize).whenComplete((list, e) -> {
            if (e == null && list != null) {
                // The volatile write publishes the new list. On failure the previous snapshot
                // stays.
                leaderboard = list;
            } else {
                logIfError(e, "refresh leaderboard");
            }
        });
    }

    /** The most recently fetched leaderboard. */
    public List<ScoreEntry> cachedLeaderboard() {
        return leaderboard;
    }

    /** Fetches the top N fresh from the database and hands them to a Consumer on the main thread. */
    public void topAsync(int limit, @NotNull Consumer<List<ScoreEntry>> onMain) {
        db.top(limit).whenComplete((list, e) -> runSync(() -> {
            if (e == null && list != null) {
                onMain.accept(list);
            } else {
                logIfError(e, "query leaderboard");
                // On failure the callback gets an empty list, never null.
                onMain.accept(Collections.emptyList());
            }
        }));
    }

    /** Snapshot of cached scores (safe off-thread copy). */
    public Map<UUID, Integer> snapshotScores() {
        return new HashMap<>(cache);
    }

    /** Snapshot of cached names (safe off-thread copy). */
    public Map<UUID, String> snapshotNames() {
        return new HashMap<>(names);
    }

    // ------------------------------------------------------------- internals

    public void runSync(@NotNull Runnable r) {
        // While disabling, the scheduler cannot accept tasks. The callback then runs on the
        // calling thread, which may be an async one.
        if (!plugin.isEnabled()) {
            r.run();
            return;
        }
        plugin.getServer().getScheduler().runTask(plugin, r);
    }

    /**
     * A null throwable means success, and nothing is logged.
     */
    private void logIfError(Throwable e, String what) {
        if (e != null) {
            plugin.getLogger().log(Level.SEVERE, "Failed to " + what, e);
        }
    }
}
