/*
 * Enforces limits on Java deserialization for a single ObjectInputStream. Bounds turns depth,
 * reference and array-length limits into a serial filter pattern. The instance combines that
 * structural filter, a running byte budget for arrays and optional extra rules in checkRules, and
 * hands this to SerializationFilterManager.createStreamFilter along with a closed baseline merged
 * with any JVM-wide filter. applyTo installs an outer filter that records each call and the first
 * rejection; after reading, verifyConsulted should get the result, and the counters then describe
 * what was rejected.
 */
package coldfusion.server;

import coldfusion.util.RB;

import java.io.InvalidClassException;
import java.io.ObjectInputStream;

public final class BoundedStreamFilter {

    // Lower bound for the per-stream array budget, in bytes.
    private static final long MIN_ARRAY_BUDGET_BYTES = 16L * 1024 * 1024;

    public static final long DEFAULT_MAX_DEPTH = 500L;

    public static final long DEFAULT_MAX_REFS = 5_000_000L;

    // Multiplier applied to the input length to derive the array budget.
    private static final long ARRAY_BUDGET_FACTOR = 8L;

    public static final long DEFAULT_MAX_ARRAY = MIN_ARRAY_BUDGET_BYTES;

    // Array budget in bytes for an input of the given length, never below the minimum.
    public static long arrayBudgetFor(long length) {
        // Example: a 1 MiB input gives 8 MiB, so the 16 MiB floor applies, while a 4 MiB input
        // gives 32 MiB. Negative lengths count as zero, and the product saturates instead of
        // overflowing.
        return Math.max(MIN_ARRAY_BUDGET_BYTES, saturatedMultiply(Math.max(0, length), ARRAY_BUDGET_FACTOR));
    }

    // Size assumed for an object reference or a non-primitive array element.
    private static final long REFERENCE_SIZE_BYTES = 8L;

    
    /**
     * Immutable limit set; maxArray limits the length of any one array, while arrayBudgetBytes
     * caps the summed byte size of all arrays in the stream.
     */
    public static final class Bounds {
        private final long maxBytes;
        private final long maxDepth;
        private final long maxRefs;
        private final long maxArray;
        private final long arrayBudgetBytes;

        public Bounds(long maxBytes, long maxDepth, long maxRefs, long maxArray, long arrayBudgetBytes) {
            this.maxBytes = maxBytes;
            this.maxDepth = maxDepth;
            this.maxRefs = maxRefs;
            this.maxArray = maxArray;
            this.arrayBudgetBytes = arrayBudgetBytes;
        }

        public long maxBytes() { return maxBytes; }
        public long maxDepth() { return maxDepth; }
        public long maxRefs() { return maxRefs; }
        public long maxArray() { return maxArray; }
        public long arrayBudgetBytes() { return arrayBudgetBytes; }

        
        /**
         * maxBytes stays unbounded, so the pattern omits it. For a 4 MiB input, maxArray is
         * 16,777,216 elements and the array budget is 33,554,432 bytes.
         */
        public static Bounds forInputLength(long length) {
            long len = Math.max(0, length);
            return new Bounds(
                Long.MAX_VALUE,
                DEFAULT_MAX_DEPTH,
                DEFAULT_MAX_REFS,
                Math.max(MIN_ARRAY_BUDGET_BYTES, len),
                arrayBudgetFor(len)
            );
        }

        // Builds a serial filter pattern; maxbytes is omitted when unbounded.
        String toPattern() {
            StringBuilder sb = new StringBuilder();
            // Long.MAX_VALUE means no byte limit, so forInputLength yields
            // "maxdepth=500;maxrefs=5000000;maxarray=16777216" for any input up to 16 MiB.
            if (maxBytes != Long.MAX_VALUE) {
                sb.append("maxbytes=").append(maxBytes).append(';');
            }
            sb.append("maxdepth=").append(maxDepth).append(';');
            sb.append("maxrefs=").append(maxRefs).append(';');
            sb.append("maxarray=").append(maxArray);
            return sb.toString();
        }
    }

    private final Object structural;

    
    private final long arrayBudgetBytes;

    
    private final SerialFilterApi.Check extraRules;

    /**
     * Null when the serial filter API is unavailable.
     */
    private final Object effective;
    /**
     * Outer filter installed on the stream; it delegates to effective through checkInput.
     */
    private final Object streamFilter;

    // Running total of array bytes seen in this stream.
    private long arrayBytes;

    /**
     * checkInput sets this on every call, which lets verifyConsulted detect that the installed
     * filter was never invoked.
     */
    private boolean consulted;
    /**
     * Set only by this class's own rules (structural limits, array budget, extra rules) and by a
     * failed verifyConsulted, not by baseline rejections.
     */
    private boolean ruleViolated;
    /**
     * Counts every REJECTED status seen by checkInput plus a bypass found by verifyConsulted.
     */
    private int rejectionCount;
    private String firstRejection;

    /**
     * Default limits sized to the input, the current JVM-wide filter, and no extra rules.
     */
    public static BoundedStreamFilter forInputLength(long length) {
        return new BoundedStreamFilter(Bounds.forInputLength(length), null, SerialFilterApi.getSerialFilter());
    }

    public BoundedStreamFilter(Bounds bounds, SerialFilterApi.Check extraRules, Object jvmWide) {
        this.arrayBudgetBytes = bounds.arrayBudgetBytes();
        this.extraRules = extraRules;
        // Without the API all filters stay null, so applyTo does nothing and verifyConsulted never
        // throws.
        if (!SerialFilterApi.isAvailable()) {
            structural = null;
            effective = null;
            streamFilter = null;
            return;
        }
        structural = SerialFilterApi.createFilter(bounds.toPattern());
        Object closed = SerializationFilterManager.closedBaselineFilter();
        Object base = (jvmWide == null) ? closed : SerialFilterApi.merge(jvmWide, closed);
        this.effective = SerializationFilterManager.createStreamFilter(
            SerialFilterApi.newFilter(new SerialFilterApi.Check() {
                public String check(SerialFilterApi.Info info) {
                    return checkRules(info);
                }
            }),
            base
        );
        this.streamFilter = SerialFilterApi.newFilter(new SerialFilterApi.Check() {
            public String check(SerialFilterApi.Info info) {
                return checkInput(info);
            }
        });
    }

    public Object filter() {
        return streamFilter;
    }

    public void applyTo(ObjectInputStream in) {
        Object filter = filter();
        if (filter != null) {
            SerialFilterApi.setStreamFilter(in, filter);
        }
    }

    private String checkRules(SerialFilterApi.Info info) {
        // Structural limits come first, and every rejection goes through violated so ruleViolated
        // is recorded.
        if ("REJECTED".equals(SerialFilterApi.check(structural, info))) {
            return violated();
        }
        // A negative arrayLength means the call is not for an array. Example: an int[1000] adds
        // 4,000 bytes; the total accumulates over the stream, so many small arrays can exceed the
        // budget together.
        if (info.arrayLength() >= 0) {
            arrayBytes = saturatedAdd(arrayBytes,
                saturatedMultiply(info.arrayLength(), elementSize(info.serialClass())));
            if (arrayBytes > arrayBudgetBytes) {
                return violated();
            }
        }
        if (extraRules != null) {
            String status = extraRules.check(info);
            if ("REJECTED".equals(status)) {
                return violated();
            }
            // Other extra-rule statuses pass through unchanged; without extra rules the decision
            // is left open.
            return status;
        }
        return "UNDECIDED";
    }

    private String violated() {
        ruleViolated = true;
        return "REJECTED";
    }

    private String checkInput(SerialFilterApi.Info info) {
        consulted = true;
        String status = SerialFilterApi.check(effective, info);
        // The post-increment tests the old count, so only the first rejection is described while
        // every rejection is counted; short-circuiting leaves the count alone for other statuses.
        if ("REJECTED".equals(status) && rejectionCount++ == 0) {
            firstRejection = describe(info);
        }
        return status;
    }

    // Fails if an object was read without this filter ever being consulted.
    public void verifyConsulted(Object result) throws InvalidClassException {
        // Throws only when the API is present, no filter call happened during the read, and the
        // result is a non-null object other than a String.
        if (effective != null && !consulted && result != null && !(result instanceof String)) {
            String detail = SerializationFilterManager.sanitizeForLog(
                "filter bypassed by the JVM-wide serial filter factory, read " + result.getClass().getName());
            ruleViolated = true;
            if (rejectionCount++ == 0) {
                firstRejection = detail;
            }
            throw new InvalidClassException(detail);
        }
    }

    public boolean ruleViolated() { return ruleViolated; }

    public int rejectionCount() { return rejectionCount; }

    public String firstRejection() { return firstRejection; }

    /**
     * Fills the bundle message with the caller's source label, the rejection count and the first
     * rejection.
     */
    public String rejectionMessage(String source) {
        return RB.getString(BoundedStreamFilter.class, "BoundedStreamFilter.rejected",
            source, rejectionCount, firstRejection);
    }

    private static String describe(SerialFilterApi.Info info) {
        Class<?> type = info.serialClass();
        // Without a class, the stream metrics are shown instead; the text is sanitized in either
        // case.
        String text = (type != null)
            ? type.getName()
            : "depth=" + info.depth() + ", refs=" + info.references()
                + ", bytes=" + info.streamBytes() + ", arrayLength=" + info.arrayLength();
        return SerializationFilterManager.sanitizeForLog(text);
    }

    // Bytes per element of the given array class.
    private static long elementSize(Class<?> arrayClass) {
        // A null or non-array class has no component and is charged as a reference. Example:
        // long[] and double[] fall through to 8 bytes, char[] costs 2.
        Class<?> component = arrayClass == null ? null : arrayClass.getComponentType();
        if (component == null || !component.isPrimitive()) {
            return REFERENCE_SIZE_BYTES;
        }
        if (component == boolean.class || component == byte.class) return 1;
        if (component == char.class || component == short.class) return 2;
        if (component == int.class || component == float.class) return 4;
        return 8;
    }

    private static long saturatedMultiply(long a, long b) {
        long r = a * b;
        // Overflow shows when dividing back does not give b or the sign turns negative;
        // Long.MAX_VALUE times 8 yields Long.MAX_VALUE, and a zero a returns 0.
        return (a != 0 && ((r / a != b) || r < 0)) ? Long.MAX_VALUE : r;
    }

    private static long saturatedAdd(long a, long b) {
        long r = a + b;
        // Only positive overflow is caught, which holds here because every caller passes
        // non-negative values.
        return r < 0 ? Long.MAX_VALUE : r;
    }
}
