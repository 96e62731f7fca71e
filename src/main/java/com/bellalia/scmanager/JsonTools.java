/*
 * Singleton around one static Jackson ObjectMapper set to accept empty beans, unknown properties
 * and invalid subtypes. For ArrayList values, and for ArrayList or List read targets, it switches
 * on default typing with wrapper objects so element classes are written and restored, then
 * switches it off in a finally block. clone and the pretty-print helpers are built on these
 * conversions.
 */
package com.bellalia.scmanager;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonTools {

    /**
     * Round-trips through JSON, so the copy is a new instance of o's class; an ArrayList is
     * written and read typed, so its elements keep their classes.
     */
    public Object clone(Object o) throws IOException {
        String str = ObjToString(o);
        return StrToObj(str, o.getClass());
    }

    public static class Holder {
        static final JsonTools INSTANCE = new JsonTools();
    }

    static Logger log = LoggerFactory.getLogger(JsonTools.class);


    private JsonTools() {

    }

    public static JsonTools get() {
        return Holder.INSTANCE;
    }

    /**
     * Shared by all calls; the typing switch below changes this one mapper while it runs.
     */
    static ObjectMapper mapper;

    static {
        mapper = new ObjectMapper();
        mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(DeserializationFeature.FAIL_ON_INVALID_SUBTYPE, false);
    }

    public ObjectMapper getMapper() {
        return mapper;
    }

    public String ObjToString(Object obj) throws JsonGenerationException, JsonMappingException, IOException {
        if (obj instanceof ArrayList) {
            // WRAPPER_OBJECT writes each non-final value as an object whose single key names its
            // class.
            mapper.enableDefaultTyping(ObjectMapper.DefaultTyping.NON_FINAL, JsonTypeInfo.As.WRAPPER_OBJECT);
            try {
                return mapper.writeValueAsString(obj);
            } finally {
                mapper.disableDefaultTyping();
            }
        }
        return mapper.writeValueAsString(obj);
    }

    public Object StrToObj(String str, Class<?> type) throws JsonParseException, JsonMappingException, IOException {
        // Exact canonical-name match, so a subclass or another List type is read untyped and will
        // not accept the wrapped form.
        if (type.getCanonicalName().equalsIgnoreCase(ArrayList.class.getCanonicalName()) || type.getCanonicalName().equalsIgnoreCase(List.class.getCanonicalName())) {
            mapper.enableDefaultTyping(ObjectMapper.DefaultTyping.NON_FINAL, JsonTypeInfo.As.WRAPPER_OBJECT);
            try {
                return mapper.readValue(str, type);
            } finally {
                mapper.disableDefaultTyping();
            }

        } else {
            return mapper.readValue(str, type);
        }
    }


    /**
     * Parses into a Map and pretty-prints it; any failure, such as a top-level array or invalid
     * JSON, returns the input unchanged.
     */
    public String toPrityJson(String str) throws IOException {
        String res = str;
        try {
            Object obj = StrToObj(str, Map.class);
            res = JsonTools.get().getMapper().writerWithDefaultPrettyPrinter().writeValueAsString(obj);
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * This overload lets serialization errors propagate instead.
     */
    public String toPrityJson(Object obj) throws JsonProcessingException {
        return JsonTools.get().getMapper().writerWithDefaultPrettyPrinter().writeValueAsString(obj);
    }
}
