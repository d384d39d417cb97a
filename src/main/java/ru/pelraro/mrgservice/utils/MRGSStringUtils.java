package ru.pelraro.mrgservice.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public final class MRGSStringUtils {

    private MRGSStringUtils() {
    }

    public static boolean isEmpty(CharSequence string) {
        return string == null || string.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence string) {
        return !isEmpty(string);
    }

    public static String join(Collection<?> parts, String separator) {
        StringBuilder builder = new StringBuilder();
        Iterator<?> it = parts.iterator();
        while (it.hasNext()) {
            builder.append(it.next());
            if (it.hasNext()) {
                builder.append(separator);
            }
        }
        return builder.toString();
    }

    public static String join(String separator, String[] parts) {
        return join(Arrays.asList(parts), separator);
    }

    /**
     * Hides the middle of a credential for logs, keeping its first and last characters.
     */
    public static String cutCredentials(String credentials) {
        if (isEmpty(credentials)) {
            return credentials;
        }
        int shown = credentials.length() / 4;
        StringBuilder builder = new StringBuilder(credentials.substring(0, shown));
        for (int i = shown; i < credentials.length() - shown; i++) {
            builder.append('*');
        }
        return builder.append(credentials.substring(credentials.length() - shown)).toString();
    }
}
