package ru.pelraro.mrgservice.billing.internal;

/**
 * Интерфейс для хранения массива обработанных транзакций.
 */
public interface Storage<T> {

    /**
     * T is the whole set of processed transactions, read and saved as one value.
     */
    T read();

    void save(T transactions);
}
