/*
 * Contract that turns a Source into an R and may throw any exception.
 */
package ru.pelraro.mrgservice.internal.settings;

interface Deserializer<Source, R> {
    R deserialize(Source src) throws Exception;
}
