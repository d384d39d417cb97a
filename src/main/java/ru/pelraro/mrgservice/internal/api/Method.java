package ru.pelraro.mrgservice.internal.api;

/**
 * HTTP methods. The order is kept: ordinals are stored with queued requests.
 */
public enum Method {
    GET, HEAD, POST, DELETE
}
