/*
 * Receives either a failure exception or a typed success value from a request.
 */
package ru.pelraro.mrgservice.coppa.internal.api;

public interface Callback<T> {
    void onFailure(Exception exception);
    void onSuccess(T t);
}
