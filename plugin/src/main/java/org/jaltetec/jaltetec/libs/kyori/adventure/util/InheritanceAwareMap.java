package org.jaltetec.jaltetec.libs.kyori.adventure.util;

import org.jetbrains.annotations.CheckReturnValue;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jaltetec.jaltetec.libs.kyori.adventure.builder.AbstractBuilder;

/**
 * Content-type maps provide interfaces to store and retrieve metadata
 * (of the same content type (value type) as the map) connected to specific (sub)types of content
 * that are parsed out of a big collection (or tree) of this content type.
 *
 * This provides a class-inheritance aware alternative to {@link java.util.Map}<{@link Class}<? extends C>, V>.
 *
 * @param <C> the content class
 * @param <V> the value type
 */
public interface InheritanceAwareMap<C, V> {
  /**
   * Every type pair shares the one EMPTY instance, which holds no entries.
   */
  @NotNull
  static <K, E> InheritanceAwareMap<K, E> empty() {
    return InheritanceAwareMapImpl.EMPTY;
  }
  /**
   * Each call starts a fresh builder with no entries.
   */
  static <K, E> @NotNull Builder<K, E> builder() {
    return new InheritanceAwareMapImpl.BuilderImpl<>();
  }
  /**
   * The wildcards let a map with narrower key or value types seed this builder. Every entry of
   * existing is copied in before the builder is returned.
   */
  static <K, E> @NotNull Builder<K, E> builder(final InheritanceAwareMap<? extends K, ? extends E> existing) {
    // Type arguments are given explicitly because putAll's wildcard parameter gives inference
    // nothing to work from.
    return new InheritanceAwareMapImpl.BuilderImpl<K, E>().putAll(existing);
  }
  /**
   * Checks whether {@code key} or any of its superclasses is contained in this map.
   *
   * @param key the key to check
   * @return {@code true} if and only if this map contains {@code key}
   */
  boolean containsKey(final @NotNull Class<? extends C> key);

  /**
   * Retrieves the value for the given content-type that is most specifically applicable for {@code key}, or null.
   *
   * @param key the key to check
   * @return a value, if any
   */
  @Nullable V get(final @NotNull Class<? extends C> key);

  /**
   * @param key   a content class to use as key
   * @param value a value to store
   * @return A map instance where the given key has been set to the given value
   */
  @CheckReturnValue
  @NotNull InheritanceAwareMap<C, V> with(final @NotNull Class<? extends C> key, final @NotNull V value);

  /**
   * @param key The key to remove from the map
   * @return A map instance where the given key has been removed
   */
  @CheckReturnValue
  @NotNull InheritanceAwareMap<C, V> without(final @NotNull Class<? extends C> key);

  /**
   * Base interface for mutable builder apis
   *
   * @param <C> the content class
   * @param <V> the type to store
   */
  interface Builder<C, V> extends AbstractBuilder<InheritanceAwareMap<C, V>> {
    /**
     * @param strict only allow exact key type matches when storing values
     * @return the builder
     */
    @NotNull
    Builder<C, V> strict(final boolean strict);

    /**
     * @param key   a content class to use as key
     * @param value a value to store
     * @return the builder
     */
    @NotNull
    Builder<C, V> put(final @NotNull Class<? extends C> key, final @NotNull V value);

    /**
     * @param key The key to remove from the builder
     * @return the builder
     */
    @NotNull
    Builder<C, V> remove(final @NotNull Class<? extends C> key);

    /**
     * @param map A map of entries to be added to the builder
     * @return the builder instance
     */
    @NotNull
    Builder<C, V> putAll(final @NotNull InheritanceAwareMap<? extends C, ? extends V> map);
  }
}
