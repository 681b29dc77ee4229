/*
 * A Hashtable that upper-cases String keys in the root locale on put, get, containsKey and remove,
 * so lookups ignore case.
 */
package coldfusion.util;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

/**
 * A Hashtable whose String keys are matched without regard to case (they are kept upper-cased).
 */
public class CaseInsensitiveHashtable extends Hashtable<Object, Object> {
    public CaseInsensitiveHashtable() {
    }

    public CaseInsensitiveHashtable(Map<?, ?> map) {
        // Hashtable's copy constructor goes through putAll, which calls the overridden put, so
        // copied String keys are folded too.
        super(map);
    }

    private static Object fold(Object key) {
        // Locale.ROOT keeps folding the same whatever the default locale, for example under
        // Turkish rules for i.
        return key instanceof String ? ((String) key).toUpperCase(Locale.ROOT) : key;
    }

    @Override
    public synchronized Object put(Object key, Object value) {
        return super.put(fold(key), value);
    }

    @Override
    public synchronized Object get(Object key) {
        return super.get(fold(key));
    }

    @Override
    public synchronized boolean containsKey(Object key) {
        return super.containsKey(fold(key));
    }

    @Override
    public synchronized Object remove(Object key) {
        return super.remove(fold(key));
    }
}
