package coldfusion.runtime;

/**
 * The CLIENT scope: variables kept for a browser across its visits, such as its urltoken.
 */
public class ClientScope implements Scope {
    private final Struct values = new Struct();

    public Object get(String key) {
        return values.get(key);
    }

    public boolean containsKey(Object key) {
        return values.containsKey(key);
    }
}
