package org.jaltetec.jaltetec.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jaltetec.jaltetec.config.Settings;

/**
 * JDBC persistence for player scores with SQLite (default) and MySQL
 * support.
 *
 * <p>
 * All I/O runs on a single dedicated worker thread so callers are never
 * blocked. A single shared {@link Connection} is used, and it is reopened if
 * it was closed or is no longer valid.
 * </p>
 *
 * <p>
 * During {@link #shutdown} the given scores are written as an upsert batch and
 * the worker thread is given time to finish before the connection is closed.
 * </p>
 */
public final class DatabaseManager {

    private final JavaPlugin plugin;
    private final Settings settings;
    private final ExecutorService io;

    private Dialect dialect;
    private String jdbcUrl;
    private String jdbcUser;
    private String jdbcPassword;
    private volatile Connection connection;

    public DatabaseManager(@NotNull final JavaPlugin plugin, @NotNull final Settings settings) {
        this.plugin = plugin;
        this.settings = settings;

        // Daemon so a queued task never keeps the JVM alive. With one thread, tasks run one at a
        // time in submission order, so no two tasks use the shared connection at once.
        final ThreadFactory factory = r -> {
            final Thread t = new Thread(r, "JalteTec-DB");
            t.setDaemon(true);
            return t;
        };
        this.io = Executors.newSingleThreadExecutor(factory);
    }

    /**
     * Prepares the driver, establishes the connection and ensures the schema.
     */
    public void init() throws SQLException {
        // Any other value, including null, selects SQLite, because equalsIgnoreCase returns false
        // for null.
        if ("mysql".equalsIgnoreCase(settings.dbType)) {
            this.dialect = Dialect.MYSQL;
            this.jdbcUrl = "jdbc:mysql://" + settings.dbHost + ":" + settings.dbPort + "/" + settings.dbName +
                    "?autoReconnect=true&useSSL=false&allowPublicKeyRetrieval=true&characterEncoding=UTF-8";
            this.jdbcUser = settings.dbUser;
            this.jdbcPassword = settings.dbPassword;
            loadDriver("com.mysql.cj.jdbc.Driver");
        } else {
            this.dialect = Dialect.SQLITE;
            final File dataFolder = plugin.getDataFolder();
            // The exists check comes first because mkdirs returns false for a folder that is
            // already there.
            if (!dataFolder.exists() && !dataFolder.mkdirs()) {
                throw new SQLException("Could not create plugin data folder.");
            }
            final File dbFile = new File(dataFolder, settings.dbFile);
            this.jdbcUrl = "jdbc:sqlite:" + dbFile.getPath();
            this.jdbcUser = null;
            this.jdbcPassword = null;
            loadDriver("org.sqlite.JDBC");
        }

        openConnection();
        try (Statement st = connection.createStatement()) {
            st.executeUpdate("CREATE TABLE IF NOT EXISTS player_scores (" +
                    "uuid VARCHAR(36) NOT NULL PRIMARY KEY, " +
                    "name VARCHAR(16), " +
                    "score INTEGER NOT NULL DEFAULT 0" +
                    ")");
        }
        plugin.getLogger().info("Connected to " + dialect + " database.");
    }

    /**
     * A missing driver is only logged and init carries on, so any resulting error surfaces from
     * getConnection instead.
     */
    private void loadDriver(@NotNull final String driverClass) {
        try {
            Class.forName(driverClass);
        } catch (final ClassNotFoundException e) {
            plugin.getLogger().warning("JDBC driver " + driverClass + " not found on the classpath.");
        }
    }

    private void openConnection() throws SQLException {
        // A null user selects the URL-only form. Init always sets it null for SQLite.
        if (jdbcUser == null) {
            this.connection = DriverManager.getConnection(jdbcUrl);
        } else {
            this.connection = DriverManager.getConnection(jdbcUrl, jdbcUser, jdbcPassword);
        }
    }

    /** Returns a live connection, reconnecting if it was dropped. */
    private Connection conn() throws SQLException {
        // isValid waits up to 2 seconds. A closed or invalid connection is closed and replaced by a
        // fresh one before the task runs.
        if (connection == null || connection.isClosed() || !connection.isValid(2)) {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (final SQLException ignored) {
                // best-effort
            }
            openConnection();
        }
        return connection;
    }

    /**
     * Runs {@code task} on the IO thread and completes the returned future with
     * its result. Exceptions are logged and propagated.
     */
    private <T> CompletableFuture<T> async(@NotNull final SqlTask<T> task) {
        // Every Throwable, not just SQLException, is logged and completes the future
        // exceptionally, so a caller waiting on it is never left hanging.
        final CompletableFuture<T> future = new CompletableFuture<>();
        io.execute(() -> {
            try {
                future.complete(task.run(conn()));
            } catch (final Throwable t) {
                plugin.getLogger().log(Level.SEVERE, "Database operation failed", t);
                future.completeExceptionally(t);
            }
        });
        return future;
    }

    /**
     * Loads a stored score, or {@code null} when the player is not present.
     */
    public CompletableFuture<Integer> loadScore(@NotNull final UUID uuid) {
        return async(conn -> {
            try (PreparedStatement ps = conn.prepareStatement("SELECT score FROM player_scores WHERE uuid = ?")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    // Null means no row. A stored score itself cannot be null because the column
                    // is NOT NULL.
                    return rs.next() ? rs.getInt("score") : null;
                }
            }
        });
    }

    /**
     * Inserts or updates a single player's score.
     */
    public CompletableFuture<Void> save(@NotNull final UUID uuid, @NotNull final String name, final int score) {
        return async(conn -> {
            upsert(conn, uuid, name, score);
            return null;
        });
    }

    /**
     * Persists the whole score map in a single transaction.
     *
     * @param scores current in-memory scores keyed by player
     * @param names last-known names keyed by player (may be a superset)
     */
    public CompletableFuture<Void> saveBatch(@NotNull final Map<UUID, Integer> scores,
            @NotNull final Map<UUID, String> names) {
        return async(conn -> {
            // The prior mode is restored in finally so later single upserts on the shared
            // connection run as before.
            final boolean previousAutoCommit = conn.getAutoCommit();
            conn.setAutoCommit(false);
            try (PreparedStatement ps = conn.prepareStatement(dialect.upsert())) {
                for (final Map.Entry<UUID, Integer> e : scores.entrySet()) {
                    ps.setString(1, e.getKey().toString());
                    // A player with no known name is stored under the UUID string instead.
                    ps.setString(2, names.getOrDefault(e.getKey(), e.getKey().toString()));
                    ps.setInt(3, e.getValue());
                    ps.addBatch();
                }
                // All rows go in one transaction; on an SQLException none of them are kept.
                ps.executeBatch();
                conn.commit();
            } catch (final SQLException ex) {
                conn.rollback();
                throw ex;
            } finally {
                conn.setAutoCommit(previousAutoCommit);
            }
            return null;
        });
    }

    /**
     * Top players by score, best first.
     */
    public CompletableFuture<List<ScoreEntry>> top(final int limit) {
        return async(conn -> {
            final List<ScoreEntry> out = new ArrayList<>();
            try (PreparedStatement ps = conn
                    .prepareStatement("SELECT uuid, name, score FROM player_scores ORDER BY score DESC LIMIT ?")) {
                // Rows with equal scores come back in no defined order.
                ps.setInt(1, limit);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        out.add(new ScoreEntry(
                                parseUuid(rs.getString("uuid")),
                                rs.getString("name"),
                                rs.getInt("score")));
                    }
                }
            }
            return out;
        });
    }

    /**
     * Finds a stored player by exact name (case-insensitive). Returns {@code null}
     * when unknown.
     */
    public CompletableFuture<ScoreEntry> findByName(@NotNull final String name) {
        return async(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT uuid, name, score FROM player_scores WHERE LOWER(name) = LOWER(?) LIMIT 1")) {
                ps.setString(1, name);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return new ScoreEntry(
                                parseUuid(rs.getString("uuid")),
                                rs.getString("name"),
                                rs.getInt("score"));
                    }
                    return null;
                }
            }
        });
    }

    /**
     * Adjusts a stored player's score, looked up by name (case-insensitive).
     * The new score is clamped by the settings. When no row matches, the result
     * reports {@code found == false} and nothing is written.
     */
    public CompletableFuture<AdjustResult> adjustOffline(@NotNull final String name,
            @NotNull final AdjustMode mode, final int amount) {
        // The read and the write run in one task on the single worker, so no other queued database
        // task runs between them.
        return async(conn -> {
            String uuid;
            String storedName;
            int current;
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT uuid, name, score FROM player_scores WHERE LOWER(name) = LOWER(?) LIMIT 1")) {
                ps.setString(1, name);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        return new AdjustResult(false, 0);
                    }
                    uuid = rs.getString("uuid");
                    storedName = rs.getString("name");
                    current = rs.getInt("score");
                }
            }

            // SET ignores the current score. The result is passed through settings.clamp before it
            // is written.
            final int target;
            switch (mode) {
                case ADD -> target = current + amount;
                case TAKE -> target = current - amount;
                case SET -> target = amount;
                default -> target = amount;
            }
            final int clamped = settings.clamp(target);
            // The row is rewritten under its stored UUID and stored name, not the name typed by
            // the caller. Here a malformed stored UUID throws and fails the future.
            upsert(conn, UUID.fromString(uuid), storedName, clamped);
            return new AdjustResult(true, clamped);
        });
    }

    /** Result of {@link #adjustOffline}. */
    public static final class AdjustResult {
        public final boolean found;
        public final int newScore;

        AdjustResult(final boolean found, final int newScore) {
            this.found = found;
            this.newScore = newScore;
        }
    }

    /** Modes for {@link #adjustOffline}. */
    public enum AdjustMode {
        SET, ADD, TAKE
    }

    private void upsert(@NotNull final Connection conn, @NotNull final UUID uuid,
            @NotNull final String name, final int score) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(dialect.upsert())) {
            ps.setString(1, uuid.toString());
            ps.setString(2, name);
            ps.setInt(3, score);
            ps.executeUpdate();
        }
    }

    /** Parses a stored UUID string, returning null when malformed. */
    @Nullable
    private static UUID parseUuid(@Nullable final String raw) {
        try {
            return raw == null ? null : UUID.fromString(raw);
        } catch (final IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Flushes the given scores and shuts the executor down cleanly.
     */
    public void shutdown(@NotNull final Map<UUID, Integer> finalScores,
            @NotNull final Map<UUID, String> names) {
        // The batch is queued before io.shutdown, which still runs tasks already queued. An empty
        // map queues nothing.
        if (!finalScores.isEmpty()) {
            saveBatch(finalScores, names);
        }
        io.shutdown();
        try {
            // The connection is closed on this thread only after the wait, whether or not the
            // worker finished.
            if (!io.awaitTermination(10, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("Database flush timed out; some scores may not be saved.");
            }
        } catch (final InterruptedException e) {
            // The interrupt flag is restored so callers further up can still see it.
            Thread.currentThread().interrupt();
        }
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (final SQLException ignored) {
            // best-effort
        }
    }

    /** A unit of database work that may throw {@link SQLException}. */
    @FunctionalInterface
    private interface SqlTask<T> {
        T run(Connection conn) throws SQLException;
    }
}
