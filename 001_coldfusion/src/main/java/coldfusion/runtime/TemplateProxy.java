package coldfusion.runtime;

import java.util.Map;

/**
 * An instance of a component: its fully qualified name and its functions.
 */
public class TemplateProxy {
    private final String fullName;
    private final Struct methods = new Struct();

    public TemplateProxy(String fullName, UDFMethod... functions) {
        this.fullName = fullName;
        for (UDFMethod f : functions)
            methods.put(f.getName(), f);
    }

    public String getCfcFullyQualifiedName() {
        return fullName;
    }

    /**
     * The function named {@code name}, matched without regard to case, or null when the
     * component has none.
     */
    public UDFMethod resolveMethod(String name, boolean inherited) {
        return (UDFMethod) methods.get(name);
    }
}
