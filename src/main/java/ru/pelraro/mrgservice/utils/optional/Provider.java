/*
 * Declares a generic interface whose single get() method returns a T.
 */
package ru.pelraro.mrgservice.utils.optional;

public interface Provider<T> {
    T get();
}
