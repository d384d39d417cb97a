package ru.pelraro.mrgservice.utils;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.utils.optional.Function;
import ru.pelraro.mrgservice.utils.optional.Optional;

public final class MRGSCollections {

    private MRGSCollections() {
    }

    public static <T, K> Optional<T> find(List<T> list, K key, Predicate<T, K> predicate) {
        if (list != null) {
            for (T item : list) {
                if (predicate.match(item, key)) {
                    return Optional.ofNullable(item);
                }
            }
        }
        return Optional.empty();
    }

    public static <T, R> List<R> map(List<T> list, Function<T, R> function) {
        List<R> result = new ArrayList<>();
        if (list != null) {
            for (T item : list) {
                result.add(function.apply(item));
            }
        }
        return result;
    }

    public interface Predicate<T, K> {
        boolean match(T item, K key);
    }
}
