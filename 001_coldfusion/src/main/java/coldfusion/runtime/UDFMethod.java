package coldfusion.runtime;

import java.util.Map;

/**
 * A user-defined function: its name, its metadata and its body.
 */
public class UDFMethod {
    /**
     * What the function does when it is called.
     */
    public interface Body {
        Object call(CFPage page, Object[] args) throws Throwable;
    }

    private final String name;
    private final Map<?, ?> metadata;
    private final Body body;

    public UDFMethod(String name, Map<?, ?> metadata, Body body) {
        this.name = name;
        this.metadata = metadata;
        this.body = body;
    }

    public String getName() {
        return name;
    }

    public Object getMetadata() {
        return metadata;
    }

    Object invoke(CFPage page, Object[] args) throws Throwable {
        return body.call(page, args);
    }
}
