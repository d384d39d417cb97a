package ru.pelraro.mrgservice.utils.optional;

public interface BiConsumer<T, U> {
    void accept(T first, U second);
}
