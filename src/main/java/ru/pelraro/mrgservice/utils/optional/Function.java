package ru.pelraro.mrgservice.utils.optional;

public interface Function<T, R> {
    R apply(T value);
}
