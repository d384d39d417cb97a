package ru.pelraro.mrgservice;

import java.util.HashMap;

import ru.pelraro.mrgservice.utils.MRGSJson;

/**
 * Dictionary of MRGService: a HashMap with typed getters and nested paths.
 */
public class MRGSMap extends HashMap<Object, Object> {
    private static final long serialVersionUID = 1L;

    public MRGSMap() {
    }

    public MRGSMap(Object key, Object value) {
        put(key, value);
    }

    public MRGSMap addObject(Object key, Object value) {
        put(key, value);
        return this;
    }

    public void setObject(Object key, Object value) {
        put(key, value);
    }

    public Object valueForKey(Object key) {
        return super.get(key);
    }

    public Object objectForKey(Object key) {
        return super.get(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) super.get(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key, T defaultValue) {
        Object value = super.get(key);
        return value != null ? (T) value : defaultValue;
    }

    /**
     * Returns the value at the path of keys through nested maps, or null.
     */
    public Object getFromPath(String... path) {
        Object current = this;
        for (String key : path) {
            if (!(current instanceof MRGSMap)) {
                return null;
            }
            current = ((MRGSMap) current).valueForKey(key);
        }
        return current;
    }

    public String asJsonString() {
        return MRGSJson.stringWithMap(this);
    }
}
