package coldfusion.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * An unsynchronized table that holds null values; a String name is held under
 * {@code Key.getInstance(name)}, so a name put here is found by its Key too. Its keys are Keys.
 */
public class FastHashtable extends HashMap<Object, Object> {
    private static final long serialVersionUID = 1L;

    public FastHashtable() {
    }

    public FastHashtable(int initialCapacity) {
        super(initialCapacity);
    }

    private static Object keyOf(Object name) {
        return name instanceof String ? Key.getInstance((String) name) : name;
    }

    @Override
    public Object put(Object name, Object value) {
        return super.put(keyOf(name), value);
    }

    @Override
    public Object get(Object name) {
        return super.get(keyOf(name));
    }

    @Override
    public Object remove(Object name) {
        return super.remove(keyOf(name));
    }

    /**
     * Whether {@code key} is present, whatever its value (null included).
     */
    public boolean _containsKey(Key key) {
        return super.containsKey(key);
    }

    public Enumeration keys() {
        return Collections.enumeration(keySet());
    }
}
