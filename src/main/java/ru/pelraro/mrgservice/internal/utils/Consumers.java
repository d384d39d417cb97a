/*
 * Supplies shared do-nothing Consumer and BiConsumer instances that callers can pass wherever a
 * callback is required but nothing should happen. Each factory method returns the same single
 * instance, cast to the caller's type parameters.
 */
package ru.pelraro.mrgservice.internal.utils;

import ru.pelraro.mrgservice.utils.optional.BiConsumer;
import ru.pelraro.mrgservice.utils.optional.Consumer;

public final class Consumers {
  private static final Consumer<?> EMPTY_CONSUMER = new EmptyConsumer();
  private static final BiConsumer<?, ?> EMPTY_BI_CONSUMER = new EmptyBiConsumer();

  /**
   * The unchecked cast cannot fail at run time: the single instance ignores its argument, so
   * reusing one object for every T is sound.
   */
  @SuppressWarnings("unchecked")
  public static <T> Consumer<T> emptyConsumer() {
    return (Consumer<T>)EMPTY_CONSUMER;
  }

  @SuppressWarnings("unchecked")
  public static <T, U> BiConsumer<T, U> emptyBiConsumer() {
    return (BiConsumer<T, U>)EMPTY_BI_CONSUMER;
  }

  private Consumers() {}

  /**
   * Accepts Object so that one instance can be cast to any Consumer<T>.
   */
  private static final class EmptyConsumer implements Consumer<Object> {
    @Override
    public void accept(Object value) {
      // do nothing
    }
  }

  private static final class EmptyBiConsumer implements BiConsumer<Object, Object> {
    @Override
    public void accept(Object arg1, Object arg2) {
      // do nothing
    }
  }
}
