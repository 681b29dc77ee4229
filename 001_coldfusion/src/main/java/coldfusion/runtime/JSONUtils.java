package coldfusion.runtime;

import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON for the runtime's values: serializeJSON, deserializeJSON and isJSON. Structs and maps are
 * objects, lists and arrays are arrays, dates are ISO-8601 ("yyyy-MM-dd'T'HH:mm:ssXXX") strings; a whole
 * number held as a double is written without a fraction unless the json.numberasdouble property
 * is true. Objects read back as Structs, arrays as Lists.
 */
public final class JSONUtils {
    /** Put before secure JSON so that a script tag including it cannot run it. */
    private static final String SECURE_JSON_PREFIX = "//";

    private static final ObjectMapper mapper = new ObjectMapper()
            .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

    private JSONUtils() {
    }

    /**
     * @param queryFormat how queries are written (row, column or struct); this runtime has no
     *            query values, so it does not change the result
     */
    public static String serializeJSON(Object value, String queryFormat) {
        return serializeJSON(value, queryFormat, false);
    }

    /**
     * @param secureJSON whether the JSON gets the {@link #SECURE_JSON_PREFIX}
     */
    public static String serializeJSON(Object value, String queryFormat, boolean secureJSON) {
        try {
            String json = mapper.writeValueAsString(plain(value));
            return secureJSON ? SECURE_JSON_PREFIX + json : json;
        } catch (JsonProcessingException e) {
            throw new ApplicationException("The value cannot be serialized to JSON: " + e.getOriginalMessage());
        }
    }

    /**
     * The value of the JSON text {@code json}: a Struct, a List, a String, a Number, a Boolean or null.
     */
    public static Object deserializeJSON(String json) {
        try {
            JsonNode n = mapper.readTree(json);
            if (n.isMissingNode())
                throw new ApplicationException("JSON parsing failure: the text holds no JSON value.");
            return value(n);
        } catch (JsonProcessingException e) {
            throw new ApplicationException("JSON parsing failure: " + e.getOriginalMessage());
        }
    }

    /**
     * Whether {@code value} is already JSON: a string holding one JSON value, a finite number or
     * a boolean.
     */
    public static boolean isJSON(Object value) {
        if (value instanceof Number)
            return !Double.isNaN(((Number) value).doubleValue()) && !Double.isInfinite(((Number) value).doubleValue());
        if (value instanceof Boolean || value instanceof CFBoolean)
            return true;
        if (!(value instanceof String) || ((String) value).trim().isEmpty())
            return false;
        try {
            mapper.readTree((String) value);
            return true;
        } catch (JsonProcessingException e) {
            return false;
        }
    }

    /** The value as maps, lists, strings, numbers, booleans and nulls that the mapper writes as is. */
    private static Object plain(Object o) {
        if (o == null || o instanceof String || o instanceof Boolean)
            return o;
        if (o instanceof CFBoolean)
            return ((CFBoolean) o).booleanValue();
        if (o instanceof Double || o instanceof Float) {
            double d = ((Number) o).doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < 1e15 && !Boolean.getBoolean("json.numberasdouble"))
                return (long) d;
            return d;
        }
        if (o instanceof Number)
            return o;
        if (o instanceof Date)
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format((Date) o);
        if (o instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
                m.put(String.valueOf(e.getKey()), plain(e.getValue()));
            return m;
        }
        if (o instanceof Collection) {
            List<Object> l = new ArrayList<Object>();
            for (Object e : (Collection<?>) o)
                l.add(plain(e));
            return l;
        }
        if (o.getClass().isArray()) {
            List<Object> l = new ArrayList<Object>();
            for (int i = 0; i < Array.getLength(o); i++)
                l.add(plain(Array.get(o, i)));
            return l;
        }
        return o.toString();
    }

    private static Object value(JsonNode n) {
        if (n.isObject()) {
            Struct s = new Struct();
            for (Map.Entry<String, JsonNode> e : n.properties())
                s.put(e.getKey(), value(e.getValue()));
            return s;
        }
        if (n.isArray()) {
            List<Object> l = new ArrayList<Object>();
            for (JsonNode e : n)
                l.add(value(e));
            return l;
        }
        if (n.isNumber())
            return n.numberValue();
        if (n.isBoolean())
            return n.booleanValue();
        if (n.isNull())
            return null;
        return n.asText();
    }
}
