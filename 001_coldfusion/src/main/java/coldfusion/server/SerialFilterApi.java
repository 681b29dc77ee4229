package coldfusion.server;

import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

/**
 * The deserialization filter API used by the server's filters, over java.io.ObjectInputFilter.
 * Filters cross it as Object and statuses as their names: "ALLOWED", "REJECTED", "UNDECIDED".
 */
public final class SerialFilterApi {

    private SerialFilterApi() {
    }

    /** A filter rule written in code; answers a status name for one check. */
    public interface Check {
        String check(Info info);
    }

    /** What a filter is asked about: a class (or none) and the stream's counters. */
    public static final class Info implements ObjectInputFilter.FilterInfo {
        private final Class<?> serialClass;
        private final long arrayLength;
        private final long depth;
        private final long references;
        private final long streamBytes;

        private Info(Class<?> serialClass, long arrayLength, long depth, long references, long streamBytes) {
            this.serialClass = serialClass;
            this.arrayLength = arrayLength;
            this.depth = depth;
            this.references = references;
            this.streamBytes = streamBytes;
        }

        /** Asks about one class alone, outside any stream: not an array, no counters. */
        public static Info ofClass(Class<?> c) {
            return new Info(c, -1, 0, 0, 0);
        }

        public Class<?> serialClass() { return serialClass; }
        public long arrayLength() { return arrayLength; }
        public long depth() { return depth; }
        public long references() { return references; }
        public long streamBytes() { return streamBytes; }
    }

    /** java.io.ObjectInputFilter is part of Java 17, so the API is always there. */
    public static boolean isAvailable() {
        return true;
    }

    /** The JVM-wide filter, or null when none is set. */
    public static Object getSerialFilter() {
        return ObjectInputFilter.Config.getSerialFilter();
    }

    /** A filter from a jdk.serialFilter style pattern (null for an empty pattern). */
    public static Object createFilter(String pattern) {
        return ObjectInputFilter.Config.createFilter(pattern);
    }

    /** Rejects when either rejects, allows when either allows; {@code another} may be null. */
    public static Object merge(Object filter, Object another) {
        return ObjectInputFilter.merge((ObjectInputFilter) filter, (ObjectInputFilter) another);
    }

    /** A filter that answers with the status named by {@code check}. */
    public static Object newFilter(final Check check) {
        return (ObjectInputFilter) info -> ObjectInputFilter.Status.valueOf(check.check(
            info instanceof Info ? (Info) info
                : new Info(info.serialClass(), info.arrayLength(), info.depth(), info.references(), info.streamBytes())));
    }

    /** A filter whose calls all go to {@code handler}. */
    public static Object newProxy(InvocationHandler handler) {
        return Proxy.newProxyInstance(ObjectInputFilter.class.getClassLoader(),
            new Class<?>[] { ObjectInputFilter.class }, handler);
    }

    /** The filter, with a class it leaves undecided rejected. */
    public static Object rejectUndecidedClass(Object filter) {
        return ObjectInputFilter.rejectUndecidedClass((ObjectInputFilter) filter);
    }

    public static void setStreamFilter(ObjectInputStream in, Object filter) {
        in.setObjectInputFilter((ObjectInputFilter) filter);
    }

    /** The name of the status {@code filter} gives for {@code info}. */
    public static String check(Object filter, Info info) {
        return ((ObjectInputFilter) filter).checkInput(info).name();
    }
}
