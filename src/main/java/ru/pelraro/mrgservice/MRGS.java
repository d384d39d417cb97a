package ru.pelraro.mrgservice;

import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import ru.pelraro.mrgservice.utils.MRGSSharedPreferences;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

/**
 * Helpers of MRGService: time, hashes, encoding, user defaults.
 */
public final class MRGS {
    private static final String USER_DEFAULTS = "MRGSUserDefaults";
    private static final Random RANDOM = new Random();

    private MRGS() {
    }

    /**
     * Current unix time in seconds.
     */
    public static int timeUnix() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    public static String md5(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(value.getBytes(Charset.forName("UTF-8")));
            StringBuilder builder = new StringBuilder();
            for (byte b : hash) {
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            MRGSLog.error(e);
            return "";
        }
    }

    /**
     * Encodes data with the key (XOR with the repeated key).
     */
    public static byte[] encode(byte[] data, byte[] key) {
        if (data == null || key == null || key.length == 0) {
            return null;
        }
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            result[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return result;
    }

    public static byte[] decode(byte[] data, byte[] key) {
        return decode(data, key, true);
    }

    /**
     * Decodes data written by {@link #encode(byte[], byte[])}; returns null when it can't.
     *
     * @param logErrors whether a failure is logged
     */
    public static byte[] decode(byte[] data, byte[] key, boolean logErrors) {
        byte[] result = encode(data, key);
        if (result == null && logErrors) {
            MRGSLog.error("MRGS.decode failed: empty data or key");
        }
        return result;
    }

    /**
     * URL-encoded form of the map, nested maps and lists written as key[subkey]=value.
     */
    public static String formatForHTTP(MRGSMap map, String prefix) {
        List<String> parts = new ArrayList<>();
        appendHTTP(parts, map, prefix);
        return MRGSStringUtils.join(parts, "&");
    }

    private static void appendHTTP(List<String> parts, Object value, String prefix) {
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                String key = String.valueOf(entry.getKey());
                appendHTTP(parts, entry.getValue(), prefix == null ? key : prefix + "[" + key + "]");
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                appendHTTP(parts, list.get(i), prefix + "[" + i + "]");
            }
        } else if (prefix != null) {
            parts.add(urlEncode(prefix) + "=" + urlEncode(value == null ? "" : String.valueOf(value)));
        }
    }

    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    public static String generateUniqueId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static int random(int min, int max) {
        return min + RANDOM.nextInt(Math.max(1, max - min));
    }

    private static SharedPreferences userDefaults() {
        return MRGSSharedPreferences.newInstance(USER_DEFAULTS);
    }

    public static String getUserDefaults(String key, String defaultValue) {
        return userDefaults().getString(key, defaultValue);
    }

    public static boolean getUserDefaults(String key, boolean defaultValue) {
        return userDefaults().getBoolean(key, defaultValue);
    }

    public static void setUserDefaults(String key, String value) {
        userDefaults().edit().putString(key, value).apply();
    }

    public static void setUserDefaults(String key, boolean value) {
        userDefaults().edit().putBoolean(key, value).apply();
    }
}
