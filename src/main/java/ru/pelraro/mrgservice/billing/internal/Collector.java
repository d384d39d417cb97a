package ru.pelraro.mrgservice.billing.internal;

import ru.pelraro.mrgservice.MRGSError;

/**
 * Универсальный интерфейс для загрузчиков данных.
 *
 * @param <Result> тип результатов.
 */
public interface Collector<Result> {

    /**
     * Загрузить данные.
     *
     * @param callback каллбэк загрузки.
     */
    void collect(ResultCallback<Result> callback);

    /**
     * Каллбэк завершения загрузки данных.
     *
     * @param <T> тип результатов.
     */
    interface ResultCallback<T> {

        /**
         * Загрузка завершилась успешно.
         *
         * @param result результат загрузки.
         */
        void onSuccess(T result);

        /**
         * Ошибка загрузки.
         *
         * @param e ошибка.
         */
        void onFailed(MRGSError e);
    }
}
