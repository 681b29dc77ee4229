package coldfusion.util;

import java.io.Serializable;

/**
 * The key a name is held under in a {@link FastHashtable}: equal for equal names (case matters).
 */
public final class Key implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;

    private Key(String name) {
        if (name == null)
            throw new NullPointerException("name");
        this.name = name;
    }

    public static Key getInstance(String name) {
        return new Key(name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Key && ((Key) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    /**
     * The name.
     */
    @Override
    public String toString() {
        return name;
    }
}
