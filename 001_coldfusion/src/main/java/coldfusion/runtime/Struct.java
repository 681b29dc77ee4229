/*
 * Keeps a map whose String keys match without regard to case. The TreeMap names maps every case
 * variant to the spelling first put, and put, get, containsKey and remove all pass a key through
 * name before reaching the LinkedHashMap, which keeps insertion order. Keys that are not Strings
 * pass through untouched.
 */
package coldfusion.runtime;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A structure: a map whose String keys are matched without regard to case, keeping the
 * spelling and order in which they were first put.
 */
public class Struct extends LinkedHashMap<Object, Object> {
    private final Map<String, Object> names = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public Struct() {
    }

    /**
     * After put("Foo", 1), name("FOO") finds "Foo" in the case-insensitive TreeMap and returns it,
     * so both keys reach the same entry. An unknown String comes back unchanged.
     */
    private Object name(Object key) {
        if (key instanceof String) {
            Object known = names.get(key);
            return known != null ? known : key;
        }
        return key;
    }

    @Override
    public Object put(Object key, Object value) {
        // Putting "FOO" after "Foo" reuses "Foo", so the value is replaced but the first spelling
        // and its place in the order stay.
        Object k = name(key);
        if (k instanceof String)
            names.put((String) k, k);
        return super.put(k, value);
    }

    public Object put(String key, Object value) {
        return put((Object) key, value);
    }

    @Override
    public void putAll(Map<?, ?> m) {
        for (Map.Entry<?, ?> e : m.entrySet())
            put(e.getKey(), e.getValue());
    }

    @Override
    public Object get(Object key) {
        return super.get(name(key));
    }

    @Override
    public boolean containsKey(Object key) {
        return super.containsKey(name(key));
    }

    @Override
    public Object remove(Object key) {
        Object k = name(key);
        // The spelling is dropped too, so a later put of "FOO" is stored as "FOO".
        if (k instanceof String)
            names.remove(k);
        return super.remove(k);
    }

    @Override
    public void clear() {
        names.clear();
        super.clear();
    }

    public Enumeration keys() {
        return Collections.enumeration(keySet());
    }
}
