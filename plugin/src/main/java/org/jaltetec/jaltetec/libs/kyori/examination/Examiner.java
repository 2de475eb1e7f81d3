package org.jaltetec.jaltetec.libs.kyori.examination;

import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An examiner produces a representation of the state of a {@link Examinable} or value in some form.
 *
 * If a type is {@link Examinable} and is also some other type, that type is preferred over {@code examine(Object)}.
 *
 * @param <R> the return type
 */
public interface Examiner<R> {
  /**
   * Examines {@code examinable}.
   *
   * @param examinable the examinable to examine
   * @return the examined representation
   */
  default @NotNull R examine(final @NotNull Examinable examinable) {
    // Delegates to the name-and-properties overload, so implementors need only that one to handle
    // any Examinable.
    return this.examine(examinable.examinableName(), examinable.examinableProperties());
  }

  /**
   * Examines a possibly-{@link Examinable} value described by a name and properties.
   *
   * @param name the name of the value
   * @param properties the properties of the value
   * @return the examined representation
   */
  @NotNull R examine(final @NotNull String name, final @NotNull Stream<? extends ExaminableProperty> properties);

  /**
   * Examination entrypoint.
   *
   * @param value the value to examine
   * @return the examined representation
   */
  @NotNull R examine(final @Nullable Object value);

  /**
   * The primitive overloads avoid boxing. Each array overload accepts null, so implementations
   * must handle a null array.
   */
  @NotNull R examine(final boolean value);

  @NotNull R examine(final boolean @Nullable [] value);

  @NotNull R examine(final byte value);

  @NotNull R examine(final byte @Nullable [] value);

  @NotNull R examine(final char value);

  @NotNull R examine(final char @Nullable [] value);

  @NotNull R examine(final double value);

  @NotNull R examine(final double @Nullable [] value);

  @NotNull R examine(final float value);

  @NotNull R examine(final float @Nullable [] value);

  @NotNull R examine(final int value);

  @NotNull R examine(final int @Nullable [] value);

  @NotNull R examine(final long value);

  @NotNull R examine(final long @Nullable [] value);

  @NotNull R examine(final short value);

  @NotNull R examine(final short @Nullable [] value);

  /**
   * A String-typed argument resolves here rather than to examine(Object), so strings get their own
   * representation.
   */
  @NotNull R examine(final @Nullable String value);
}
