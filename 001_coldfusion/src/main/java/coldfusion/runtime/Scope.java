package coldfusion.runtime;

/**
 * A named scope of variables (URL, FORM, SESSION, CLIENT, CGI, ...).
 */
public interface Scope {
    Object get(String key);

    boolean containsKey(Object key);
}
