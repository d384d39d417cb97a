/*
 * Generic persistence contract for one value: save it, load it back, reset it.
 */
package ru.pelraro.mrgservice.authentication.vk.internal.data;

public interface Storage<T> {
    void save(T data);

    T load();

    void reset();
}
