package org.jaltetec.jaltetec.storage;

/**
 * SQL flavor-specific statements (only the upsert differs between engines).
 */
public enum Dialect {

    /** Default embedded engine. */
    SQLITE,

    /** Networked engine. */
    MYSQL;

    /**
     * @return the INSERT/UPSERT statement for {@code (uuid, name, score)}.
     */
    public String upsert() {
        // Both statements bind (uuid, name, score) in that order. SQLite's ON CONFLICT(uuid)
        // relies on uuid being the primary key.
        if (this == MYSQL) {
            return "INSERT INTO player_scores(uuid, name, score) VALUES(?, ?, ?) " +
                    "ON DUPLICATE KEY UPDATE name = VALUES(name), score = VALUES(score)";
        }
        return "INSERT INTO player_scores(uuid, name, score) VALUES(?, ?, ?) " +
                "ON CONFLICT(uuid) DO UPDATE SET name = excluded.name, score = excluded.score";
    }
}
