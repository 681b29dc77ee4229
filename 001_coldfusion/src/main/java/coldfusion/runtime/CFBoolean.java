package coldfusion.runtime;

/**
 * A boolean value of the runtime; it prints as true or false.
 */
public final class CFBoolean {
    private final boolean value;

    public CFBoolean(boolean value) {
        this.value = value;
    }

    public boolean booleanValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
