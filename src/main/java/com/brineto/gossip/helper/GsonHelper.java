package com.brineto.gossip.helper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Maps the server's JSON to models (JSON keys equal field names) and reads single values.
 */
public class GsonHelper {

    private static final Gson gson = new Gson();

    /**
     * Throws JsonParseException when the text is not valid JSON for the class.
     */
    public static <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    /**
     * Null when the element is null or does not fit the class.
     */
    public static <T> T fromJson(JsonElement json, Class<T> type) {
        try {
            return gson.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * Null when the element is null or does not fit the type.
     */
    public static <T> T fromJson(JsonElement json, Type type) {
        try {
            return gson.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * The array as a list of the given list type (e.g. new TypeToken&lt;List&lt;X&gt;&gt;(){}.getType()),
     * or null.
     */
    public static <T> List<T> parseList(JsonElement json, Type listType) {
        return fromJson(json, listType);
    }

    public static int getInt(JsonObject obj, String key, int defaultValue) {
        JsonElement e = get(obj, key);
        try {
            return e == null ? defaultValue : e.getAsInt();
        } catch (RuntimeException ex) {
            return defaultValue;
        }
    }

    public static boolean getBoolean(JsonObject obj, String key, boolean defaultValue) {
        JsonElement e = get(obj, key);
        try {
            return e == null ? defaultValue : e.getAsBoolean();
        } catch (RuntimeException ex) {
            return defaultValue;
        }
    }

    /**
     * The member of an object element as a string, or the default when it is missing or null.
     */
    public static String getString(JsonElement json, String key, String defaultValue) {
        JsonElement e = json != null && json.isJsonObject() ? get(json.getAsJsonObject(), key) : null;
        return e == null ? defaultValue : e.getAsString();
    }

    private static JsonElement get(JsonObject obj, String key) {
        JsonElement e = obj == null ? null : obj.get(key);
        return e == null || e.isJsonNull() ? null : e;
    }
}
