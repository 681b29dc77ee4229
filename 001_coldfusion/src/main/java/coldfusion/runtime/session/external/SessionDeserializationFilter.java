package coldfusion.runtime.session.external;

import coldfusion.log.CFLogs;
import coldfusion.runtime.SessionScope;
import coldfusion.server.BoundedStreamFilter;
import coldfusion.server.SerialFilterApi;
import coldfusion.server.SerializationFilterManager;
import coldfusion.util.RB;

import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Screens session blobs read from external stores: the root class of a session
 * blob must be a subtype of the expected root type (SessionScope by default),
 * and byte, depth, reference and array budgets are enforced by a
 * {@link BoundedStreamFilter}.
 *
 * <p>The array budget is derived per blob from its length. The
 * deserialization-wide budgets are configurable via the
 * {@value #LIMITS_PROPERTY} system property ({@code maxbytes=N;maxdepth=N;
 * maxrefs=N;maxarray=N}).</p>
 *
 * <p>When serialization filters are available, a JVM-wide serialization filter,
 * if configured, is merged with the session allowlist; otherwise the session
 * allowlist is used alone.</p>
 *
 * <p>Rejections are counted per instance and the caller must treat any
 * rejection as fatal.</p>
 */
final class SessionDeserializationFilter {

    /**
     * Deserialization-wide budgets as {@code name=value} tokens separated by
     * semicolons; unspecified budgets default to the {@link Limits#DEFAULTS}.
     */
    static final String LIMITS_PROPERTY = "coldfusion.session.deserialization.limits";

    /**
     * One mebibyte; the default byte budget 32 * MIB is 33554432 bytes.
     */
    private static final long MIB = 1024L * 1024L;

    /** a single well-formed budget token: maxbytes= / maxdepth= / maxrefs= / maxarray= */
    private static final Pattern LIMIT_TOKEN =
            Pattern.compile("(?i)^(maxbytes|maxdepth|maxrefs|maxarray)=(\\d{1,18})$");

    /** Deserialization budgets; every budget is a strict, positive number. */
    static final class Limits {
        /** Default budgets: 32 MiB bytes, depth 500, 5 M object refs, 16 Mi array elements. */
        static final Limits DEFAULTS =
                new Limits(32 * MIB, BoundedStreamFilter.DEFAULT_MAX_DEPTH, BoundedStreamFilter.DEFAULT_MAX_REFS, BoundedStreamFilter.DEFAULT_MAX_ARRAY);

        private final long maxBytes;
        private final long maxDepth;
        private final long maxRefs;
        private final long maxArray;

        Limits(long maxBytes, long maxDepth, long maxRefs, long maxArray) {
            this.maxBytes = maxBytes;
            this.maxDepth = maxDepth;
            this.maxRefs = maxRefs;
            this.maxArray = maxArray;
        }

        long maxBytes() { return maxBytes; }

        long maxDepth() { return maxDepth; }

        long maxRefs() { return maxRefs; }

        long maxArray() { return maxArray; }

        @Override
        public String toString() {
            return "Limits[maxBytes=" + maxBytes + ", maxDepth=" + maxDepth
                    + ", maxRefs=" + maxRefs + ", maxArray=" + maxArray + "]";
        }

        /**
         * Parses a {@code name=value} budget override. Null or blank returns the
         * defaults; unknown keys, malformed tokens, non-positive or duplicate
         * values, and trailing or empty tokens return null so callers can fall
         * back to the defaults rather than adopt a partially trusted override.
         */
        static Limits parse(String override) {
            // Blank or missing means defaults. Null is returned only for a malformed override.
            if (override == null || override.trim().isEmpty()) {
                return DEFAULTS;
            }
            long maxBytes = DEFAULTS.maxBytes;
            long maxDepth = DEFAULTS.maxDepth;
            long maxRefs = DEFAULTS.maxRefs;
            long maxArray = DEFAULTS.maxArray;
            // Indexes 0 to 3 are maxbytes, maxdepth, maxrefs and maxarray. A repeated name rejects
            // the whole override, even when the value is the same.
            boolean[] seen = new boolean[4];
            // The -1 limit keeps trailing empty strings, so "maxbytes=1;" yields an empty last
            // token that fails the pattern and rejects the override.
            for (String token : override.split(";", -1)) {
                Matcher m = LIMIT_TOKEN.matcher(token.trim());
                if (!m.matches()) {
                    return null;
                }
                // The pattern allows at most 18 unsigned digits, so parseLong cannot overflow and
                // zero is the only value the positive check can catch.
                long value = Long.parseLong(m.group(2));
                if (value <= 0L) {
                    return null;
                }
                int index;
                // Locale.ROOT because the pattern is case-insensitive; a locale-sensitive lowering
                // such as Turkish would turn "I" into a dotless i and miss the case labels.
                switch (m.group(1).toLowerCase(Locale.ROOT)) {
                case "maxbytes":
                    index = 0; maxBytes = value; break;
                case "maxdepth":
                    index = 1; maxDepth = value; break;
                case "maxrefs":
                    index = 2; maxRefs = value; break;
                // The pattern admits only four names, so only maxarray reaches this branch.
                default:
                    index = 3; maxArray = value; break;
                }
                if (seen[index]) {
                    return null;
                }
                seen[index] = true;
            }
            return new Limits(maxBytes, maxDepth, maxRefs, maxArray);
        }
    }

    /** The budgets, parsed once from {@link #LIMITS_PROPERTY}. */
    private static final Limits CONFIGURED_LIMITS = readLimits();

    private final Class<?> rootType;
    private final Limits limits;
    private final BoundedStreamFilter delegate;
    /**
     * Per-instance state, so one instance serves exactly one stream. The first consulted call that
     * carries a class decides the root.
     */
    private boolean rootChecked;

    /** Builds a filter for a blob of the given length with the configured limits, the JVM-wide filter and the session allowlist. */
    SessionDeserializationFilter(int blobLength) {
        // Budgets are the values parsed once at class load, so changing the property later has no
        // effect.
        this(blobLength, SessionScope.class, CONFIGURED_LIMITS,
                SerialFilterApi.getSerialFilter(), SerializationFilterManager.sessionAllowlistFilter());
    }

    /** Builds a filter with the given root type, limits, JVM-wide filter and session allowlist. */
    SessionDeserializationFilter(int blobLength, Class<?> rootType, Limits limits,
            Object jvmWide, Object sessionAllowlist) {
        this.rootType = rootType;
        this.limits = limits;
        // total array-element budget for one blob
        long budget = BoundedStreamFilter.arrayBudgetFor(blobLength);
        Object closed = null;
        // Without the filter API, null is passed. With it and no JVM-wide filter, the session
        // allowlist is used alone.
        if (SerialFilterApi.isAvailable()) {
            closed = jvmWide == null ? sessionAllowlist
                    : SerialFilterApi.merge(jvmWide, sessionAllowlist);
        }
        delegate = new BoundedStreamFilter(
                new BoundedStreamFilter.Bounds(limits.maxBytes(), limits.maxDepth(),
                        limits.maxRefs(), limits.maxArray(), budget),
                new SerialFilterApi.Check() {
                    @Override
                    public String check(SerialFilterApi.Info info) {
                        return checkSessionRules(info);
                    }
                },
                closed);
    }

    /** The deserialization byte budget, for the session-blob size checks. */
    static long configuredMaxBytes() {
        // serialize checks against the same value, so a blob too large to read back is refused at
        // write time.
        return CONFIGURED_LIMITS.maxBytes();
    }

    /** Reads the budgets; logs a warning and falls back to the defaults when the override is invalid. */
    private static Limits readLimits() {
        String override = System.getProperty(LIMITS_PROPERTY);
        Limits parsed = Limits.parse(override);
        // Null means the override was rejected as a whole; no part of it is applied.
        if (parsed == null) {
            CFLogs.SERVER_LOG.warn(RB.getString(SessionDeserializationFilter.class,
                    "SessionDeserializationFilter.invalidLimits", LIMITS_PROPERTY, Limits.DEFAULTS.toString()));
            return Limits.DEFAULTS;
        }
        return parsed;
    }

    /** The session rules, consulted by the delegate. */
    private String checkSessionRules(SerialFilterApi.Info info) {
        Class<?> c = info.serialClass();
        // Calls without a class are left undecided so only the delegate's bounds apply to them.
        if (c == null) {
            return "UNDECIDED";
        }
        // the first class seen is the root and must be a rootType subtype;
        // everything else is left to the delegate
        if (!rootChecked) {
            rootChecked = true;
            // Only the first class is tested; later classes pass this rule whatever their type.
            if (!rootType.isAssignableFrom(c)) {
                return "REJECTED";
            }
        }
        return "UNDECIDED";
    }

    void applyTo(ObjectInputStream in) {
        delegate.applyTo(in);
    }

    /** Whether the delegate recorded a rule violation. */
    boolean sessionRuleViolated() {
        return delegate.ruleViolated();
    }

    /** Lets the delegate verify that the filter was consulted for the result. */
    void verifyConsulted(Object result) throws InvalidClassException {
        delegate.verifyConsulted(result);
    }

    /** Number of rejections observed by this instance's delegate. */
    int rejectionCount() {
        return delegate.rejectionCount();
    }

    /** First rejection reported to this instance, suitable for callers' exceptions. */
    String firstRejection() {
        return delegate.firstRejection();
    }

    /** Configured bytes budget, for error messages. */
    long maxBytes() {
        return limits.maxBytes();
    }

    /** Sanitizes a value before it is logged. */
    static String sanitizeForLog(String s) {
        return SerializationFilterManager.sanitizeForLog(s);
    }
}
