package coldfusion.runtime;

import java.io.Serializable;
import java.util.Iterator;

import coldfusion.monitor.memory.MemoryTrackerProxy;

/**
 * Base of the scopes that hold their own variables: get and containsKey answer from the
 * subclass's resolve.
 */
public abstract class AbstractScope implements Scope, Serializable {
    private static final long serialVersionUID = 1L;

    private int scopeType;
    /** The memory tracker of a monitored request; it is not kept when the scope is serialized. */
    private transient MemoryTrackerProxy memoryTrackerProxy;

    protected AbstractScope() {
    }

    /**
     * The value bound to {@code name}, or null.
     */
    protected abstract Object resolve(String name);

    /**
     * The names bound in this scope.
     */
    public abstract Iterator getNames();

    public Object get(String key) {
        return resolve(key);
    }

    /**
     * Whether a non-null value is bound to {@code key}.
     */
    public boolean containsKey(Object key) {
        return key != null && resolve(key.toString()) != null;
    }

    protected void setScopeType(int scopeType) {
        this.scopeType = scopeType;
    }

    /**
     * A struct copy of the scope's variables; later changes to either do not reach the other.
     */
    public Object cloneAsStruct() {
        Struct copy = new Struct();
        for (Iterator names = getNames(); names.hasNext();) {
            String name = names.next().toString();
            copy.put(name, resolve(name));
        }
        return copy;
    }

    public MemoryTrackerProxy getMemoryTrackerProxy() {
        return memoryTrackerProxy;
    }

    public void setMemoryTrackerProxy(MemoryTrackerProxy memoryTrackerProxy) {
        this.memoryTrackerProxy = memoryTrackerProxy;
    }
}
