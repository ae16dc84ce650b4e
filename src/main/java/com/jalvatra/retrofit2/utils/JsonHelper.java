package com.jalvatra.retrofit2.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import roboguice.util.Ln;

/**
 * Reads an error body or other JSON text into a class, ignoring keys the class does not declare.
 */
public final class JsonHelper {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private JsonHelper() {
    }

    /** The object read from json, or null when json is null or cannot be read as the class. */
    public static <T> T fromString(String json, Class<T> clazz) {
        if (json == null) {
            return null;
        }
        try {
            return MAPPER.readValue(json, clazz);
        } catch (Exception e) {
            Ln.w(e, "Unreadable JSON for %s", clazz.getSimpleName());
            return null;
        }
    }
}
