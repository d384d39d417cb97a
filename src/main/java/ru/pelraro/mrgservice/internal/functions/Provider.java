/*
 * Generic supplier that returns a value of type T from each get call.
 */
package ru.pelraro.mrgservice.internal.functions;

public interface Provider<T> {
    T get();
}
