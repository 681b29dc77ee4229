package coldfusion.runtime;

import java.util.Iterator;

/**
 * A request-local scope of variables, such as FORM or URL, matched without regard to case.
 */
public class LocalScope implements Scope {
    protected final Struct values = new Struct();

    public Object get(String key) {
        return values.get(key);
    }

    public boolean containsKey(Object key) {
        return values.containsKey(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public Iterator keys() {
        return values.keySet().iterator();
    }

    /**
     * Whether the scope holds a value for {@code key}.
     */
    public boolean isFilled(String key) {
        return values.get(key) != null;
    }
}
