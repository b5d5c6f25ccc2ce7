/*
 * Converts objects to and from JSON text through one shared Jackson ObjectMapper with default
 * settings.
 */
package tech.kydf.framework.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A record to and from one line of JSON.
 */
public class SerializationUtil {

    /**
     * A configured ObjectMapper can be shared between threads, so one static instance serves every
     * caller.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    public static String serialization(Object obj) throws JsonProcessingException {
        return mapper.writeValueAsString(obj);
    }

    /**
     * With default settings this throws on malformed JSON and on properties the class lacks.
     */
    public static <T> T deserialization(String json, Class<T> clz) throws JsonProcessingException {
        return mapper.readValue(json, clz);
    }
}
