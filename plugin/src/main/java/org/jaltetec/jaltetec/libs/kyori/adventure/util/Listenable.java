/*
 * Keeps a list of listeners for subclasses, which add, remove and notify them through protected
 * final methods that the subclass wraps in its own public API.
 */
package org.jaltetec.jaltetec.libs.kyori.adventure.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * Assists with creating listenable instances.
 *
 * @param <L> the listener type
 */
public abstract class Listenable<L> {
  /**
   * CopyOnWriteArrayList lets forEachListener iterate a snapshot, so a listener added or removed
   * during notification causes no ConcurrentModificationException.
   */
  private final List<L> listeners = new CopyOnWriteArrayList<>();

  protected final void forEachListener(final @NotNull Consumer<L> consumer) {
    for(L listener : listeners) {
      consumer.accept(listener);
    }
  }

  protected final void addListener0(final @NotNull L listener) {
    this.listeners.add(listener);
  }

  protected final void removeListener0(final @NotNull L listener) {
    // Removes only the first equal entry; duplicates are possible because adding never checks.
    this.listeners.remove(listener);
  }
}
