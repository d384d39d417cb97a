/*
 * Generic callback that delivers either a success result or an error.
 */
package ru.pelraro.mrgservice.authentication.internal;

public interface OnResultCallback<T, E> {
    void onFailure(E error);

    void onSuccess(T result);
}
