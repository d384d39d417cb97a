package ru.pelraro.mrgservice.utils;

import android.util.Log;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;

/**
 * Класс для работы с JSON
 *
 */
public class MRGSJson {

    public static Object toJSON(Object object) throws JSONException {
        if (object instanceof Map) {
            JSONObject json = new JSONObject();
            Map map = (Map) object;
            for (Object key : map.keySet()) {
                json.put(key.toString(), toJSON(map.get(key)));
            }
            return json;
        } else if (object instanceof Iterable) {
            JSONArray json = new JSONArray();
            for (Object value : ((Iterable)object)) {
                json.put(toJSON(value));
            }
            return json;
        } else {
            return object;
        }
    }

    //Проверка что объект пустой
    public static boolean isEmptyObject(JSONObject object) {
        //noinspection SuspiciousMethodCalls
        return object.names() == null;
    }

    public static MRGSMap getMap(JSONObject jsonObject, String key) throws JSONException {
        return toMap(jsonObject.getJSONObject(key));
    }

    public static MRGSMap toMap(JSONObject object) throws JSONException {
        MRGSMap map = new MRGSMap();
        Iterator keys = object.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            map.put(key, fromJson(object.get(key)));
        }
        return map;
    }

    public static MRGSList toList(JSONArray array) throws JSONException {
        MRGSList list = new MRGSList();
        for (int i =0; i < array.length(); i++) {
            list.add(fromJson(array.get(i)));
        }
        return list;
    }

    private static Object fromJson(Object json) throws JSONException {
        if (json == JSONObject.NULL) {
            return null;
        } else if (json instanceof JSONObject) {
            return toMap((JSONObject) json);
        } else if (json instanceof JSONArray) {
            return toList((JSONArray) json);
        } else {
            return json;
        }
    }

    @SuppressWarnings("WeakerAccess")
    private static MRGSMap _mapWithString(final String data) throws IOException {
        try {
            return toMap(new JSONObject(data));
        } catch (JSONException e) {
            Log.e("MRGService", e.getMessage(), e);
            return null;
        }
    }

    @SuppressWarnings("unused")
    private static MRGSList _listWithString (final String data) throws IOException {
        try {
            return toList(new JSONArray(data));
        } catch (JSONException e) {
            Log.e("MRGService", e.getMessage(), e);
            return null;
        }
    }

    /** Преобразуем строку в MRGSMap
    @param strJSON -  JSON строка
    @return Возвращает объект MRGSMap
     */
    public static MRGSMap mapWithString(final String strJSON) {
        if (MRGSStringUtils.isEmpty(strJSON)) {
            return null;
        }
        try {
            return _mapWithString(strJSON);
        } catch (IOException e) {
            MRGSLog.error("Error create map from json string");
            Log.e("MRGService", e.getMessage(), e);
            return null;
        }
    }

    /** Преобразуем строку в MRGSList
     @param strJSON -  JSON строка
     @return Возвращает объект MRGSList
     */
    public static MRGSList listWithString(final String strJSON) {
        if (MRGSStringUtils.isEmpty(strJSON)) {
            return null;
        }
        try {
            return _listWithString(strJSON);
        } catch (IOException e) {
            MRGSLog.error("Error create list from json string");
            Log.e("MRGService", e.getMessage(), e);
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static Object _createJSON(final Object data) throws JSONException {
        if (data instanceof MRGSMap) {
            JSONObject json = new JSONObject();
            for (final Object key : ((MRGSMap)data).keySet()) {
                Object value = _createJSON(((MRGSMap)data).get(key));
                json.put(key.toString(), value);
            }
            return json;
        } else if (data instanceof MRGSList)  {
            JSONArray json = new JSONArray();
            for (final Object obj : ((MRGSList)data)) {
                json.put(_createJSON(obj));
            }
            return json;
        } else {
            return data;
        }
    }

    /** Преобразуем MRGSMap в json строку
     @param map -  объект MRGSMap
     @return Возвращает строку
     */
    public static String stringWithMap(MRGSMap map) {
        JSONObject json;
        try {
            json = (JSONObject) _createJSON(map);
            return json.toString();

        } catch (JSONException e) {
            MRGSLog.error("Error create JSON string");
            Log.e("MRGService", e.getMessage(), e);
            return null;
        }
    }

    /** Преобразуем MRGSList в json строку
     @param list -  объект MRGSList
     @return Возвращает строку
     */
    public static String stringWithList(MRGSList list) {
        JSONArray json;
        try {
            json = (JSONArray) _createJSON(list);
            return json.toString();

        } catch (JSONException e) {
            MRGSLog.error("Error create JSON string");
            Log.e("MRGService", e.getMessage(), e);
            return null;
        }
    }






    /**
     * Возвращает строковое значение по ключу или пустую строку.
     */
    public static String optString(final JSONObject json, final String key) {
        return optString(json, key, "");
    }

    /**
     * Возвращает строковое значение по ключу или fallback, если значения нет или оно null.
     */
    public static String optString(final JSONObject json, final String key, final String fallback) {
        if (!json.isNull(key)) {
            return json.optString(key, fallback);
        }
        return fallback;
    }


}
