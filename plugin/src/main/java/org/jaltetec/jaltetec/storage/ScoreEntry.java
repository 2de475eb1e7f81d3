package org.jaltetec.jaltetec.storage;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/** One stored row: the UUID is null when the stored text is malformed. */
public record ScoreEntry(@Nullable UUID uuid, String name, int score) {
}
