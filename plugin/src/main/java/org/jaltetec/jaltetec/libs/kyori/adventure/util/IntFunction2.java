package org.jaltetec.jaltetec.libs.kyori.adventure.util;

/**
 * Represents an operation that accepts a two int-valued operands and produces a result.
 *
 * This interface is 2 ints-in analog to {@link java.util.function.IntFunction}.
 *
 * @param <R> the type of the result of the function
 */
@FunctionalInterface
public interface IntFunction2<R> {
  /**
   * Apply this function to the given arguments.
   *
   * @param x the first function argument
   * @param y the second function argument
   * @return the function result
   */
  R apply(final int x, final int y);
}
