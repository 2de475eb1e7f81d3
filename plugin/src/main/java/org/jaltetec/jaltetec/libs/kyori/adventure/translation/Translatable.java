package org.jaltetec.jaltetec.libs.kyori.adventure.translation;

import org.jetbrains.annotations.NotNull;

/**
 * Signifies that the implementor can be converted to a translation key.
 *
 */
public interface Translatable {
  /**
   * Returns the key used to look up this object's translation.
   */
  @NotNull String translationKey();
}
