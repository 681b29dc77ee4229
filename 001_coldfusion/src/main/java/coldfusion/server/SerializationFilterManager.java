package coldfusion.server;

import coldfusion.log.CFLogs;
import coldfusion.util.RB;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.nio.file.Files;

/**
 * Critical Security Component: Must configure serialization filtering or throw exception.
 * Configures the JVM-wide Java deserialization filter and the closed filters used for streams and sessions.
 */
public final class SerializationFilterManager
{
    private SerializationFilterManager() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }
    /**
     * GADGET_DENIES is read by qualified name before its declaration. This works, and gives the
     * full text, only because both fields are compile-time constant strings folded at compile
     * time. If either stopped being a constant, the forward read would see null during class
     * initialisation.
     */
    private static final String DEFAULT_WHITELISTED_PACKAGES =
        "coldfusion.cloud.gcp.model.PubSubMessageWrapper;"+
        "coldfusion.runtime.**;"+
        "coldfusion.sql.**;"+
        "coldfusion.orm.**;"+
        "coldfusion.tagext.io.cache.ehcache.EHcachePageInfo;"+
        "coldfusion.tagext.io.cache.**;"+
        "coldfusion.xml.XmlNodeList;"+
        "coldfusion.xml.rpc.**;"+
        "coldfusion.runtime.java.JavaProxy;"+
        "coldfusion.vfs.**;"+
        "coldfusion.security.**;"+
        "coldfusion.cloud.VendorCredential;"+
        "coldfusion.monitor.sql.QueryStat;"+
        "coldfusion.scheduling.mod.*;"+
        "coldfusion.util.**;"+
        "coldfusion.server.ConfigMap;"+ 
        "coldfusion.graph.**;"+
        "net.sf.ehcache.**;"+
        "org.apache.commons.jcs.engine.CacheElement;"+
        "org.quartz.JobDataMap;"+
        "org.quartz.*;"+
        "org.quartz.utils.*;"+
        "org.quartz.impl.**;"+
        "com.adobe.agl.**;"+
        "com.adobe.fontengine.**;"+
        "com.adobe.internal.**;"+
        "org.apache.http.**;"+
        "net.spy.memcached.transcoders.SerializingTranscoder;"+
        "com.linar.jintegra.IRpcCommonHeaderImpl;"+
        SerializationFilterManager.GADGET_DENIES +
        "org.hibernate.**;"+
        "org.apache.commons.jcs.auxiliary.**;"+
        "org.apache.xerces.**;"+
        "org.infinispan.factories.components.**;"+
        "java.lang.**;"+
        "java.util.**;"+
        "sun.util.**;"+
        "java.sql.**;"+
        "java.net.**;"+
        "java.math.**;"+
        // Clustered-session classes of the supported cluster/session managers.
        "org.apache.catalina.ha.**;"+
        "org.apache.catalina.tribes.**;"+
        "org.apache.catalina.session.**;"+
        "org.jboss.as.clustering.web.session.**;"+
        "io.undertow.servlet.spec.HttpSessionImpl;"+
        "weblogic.servlet.internal.session.SessionData;"+
        "com.ibm.ws.session.SessionData;"+
        "com.ibm.ws.webcontainer.session.**;"+
        "com.sun.enterprise.web.session.**;"+
        "org.eclipse.jetty.server.session.**;";
    
    /**
     * Hibernate gadget classes that are rejected explicitly. They appear before the broad
     * {@code org.hibernate.**} grant so that, with first-match-wins ordering, the reject decides.
     * Deny entries carry no trailing wildcard and match only the exact class.
     */
    private static final String GADGET_DENIES =
            "!org.hibernate.engine.spi.TypedValue;" +
            "!org.hibernate.type.ComponentType;" +
            "!org.hibernate.tuple.component.PojoComponentTuplizer;" +
            "!org.hibernate.property.access.spi.GetterMethodImpl;";

    // Deny-list for externally deserialized Java sessions: the gadget denies plus java.net.URL,
    // which the session allowlist's java.net.** grant would otherwise admit.
    private static final String SESSION_GADGET_DENIES =
            GADGET_DENIES + "!java.net.URL;";

    /**
     * This list is narrower than DEFAULT_WHITELISTED_PACKAGES. Classes admitted by the JVM-wide
     * filter but not listed here are rejected for external sessions unless the user prefix allows
     * them.
     */
    private static final String SESSION_WHITELISTED_PACKAGES =
            "coldfusion.runtime.**;"+
            "coldfusion.sql.**;"+
            "coldfusion.orm.**;"+
            "coldfusion.xml.XmlNodeList;"+
            "coldfusion.xml.rpc.**;"+
            "coldfusion.util.**;"+
            "org.hibernate.**;"+
            "org.apache.xerces.**;"+
            "java.lang.**;"+
            "java.util.**;"+
            "sun.util.**;"+
            "java.sql.**;"+
            "java.net.**;"+
            "java.math.**;";

    /**
     * Maximum length of text kept by {@link #sanitizeForLog(String)} before it is truncated.
     */
    private static final int MAX_LOG_TEXT_LENGTH = 256;

    /**
     * Wraps a serialization filter with logging capabilities for rejected deserializations.
     * Uses dynamic proxy to intercept checkInput calls and log when REJECTED status is returned.
     */
    private static final class LoggingObjectInputFilterHandler implements InvocationHandler {
        /**
         * The filter is held as Object because it may be either a java.io or a sun.misc filter.
         */
        private final Object wrappedFilter;

        public LoggingObjectInputFilterHandler(Object wrappedFilter) {
            this.wrappedFilter = wrappedFilter;
        }

        /**
         * Every proxied call is forwarded, including equals, hashCode and toString, so the proxy
         * behaves like the wrapped filter.
         */
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Delegate the call to the wrapped filter
            Object status = method.invoke(wrappedFilter, args);

            // Check if this was a checkInput call and the status was REJECTED
            if (method.getName().equals("checkInput") && args != null && args.length > 0) {
                // A failure while building the log entry is swallowed, so logging can never
                // replace or suppress the returned status.
                try {
                    // The status is compared by name because the java.io and sun.misc filters
                    // return different Status enum types.
                    String statusName = status.toString();
                    if ("REJECTED".equals(statusName)) {
                        // Try to extract class name from filterInfo
                        Object filterInfo = args[0];
                        Class<?> serialClass = null;

                        // Try to get serialClass using reflection and making it accessible
                        // Handles both java.io.ObjectInputFilter.FilterInfo and sun.misc.ObjectInputFilter.FilterInfo
                        try {
                            // The method is public on the interface, but the implementing class
                            // may not be public, so setAccessible is needed before invoke.
                            Method serialClassMethod = filterInfo.getClass().getMethod("serialClass");
                            serialClassMethod.setAccessible(true);
                            serialClass = (Class<?>) serialClassMethod.invoke(filterInfo);
                        } catch (NoSuchMethodException | IllegalAccessException e) {
                            // Class name extraction failed - nothing is logged
                        }

                        // When the check carries no class, such as a limit-only check, the
                        // rejection is not logged.
                        if (serialClass != null) {
                            String className = serialClass.getName();
                            String message = RB.getString(
                                SerializationFilterManager.class,
                                "SerializationFilterManager.deserialization.rejected",
                                className
                            );
                            // Log the rejection message with an exception to include stack trace
                            CFLogs.SERVER_LOG.error(message, new DeserializationException(message));
                        }

                    }
                } catch (Exception e) {
                    // Silently continue without logging
                }
            }

            // The wrapped filter's status is returned unchanged, so wrapping adds logging without
            // altering any decision.
            return status;
        }
    }

    /**
     * Matches control characters to neutralize before tainted text is written to a log line, so it
     * can neither inject newlines nor spoof log structure.
     */
    private static final java.util.regex.Pattern CONTROL_CHARS =
            java.util.regex.Pattern.compile("\\p{Cntrl}");

    /** Closed filter used as the stream base when no JVM-wide filter is set; recreated after each {@link #loadJavaSerializationFilter} since it carries that run's user prefix. */
    private static volatile Object closedFilter = buildClosedFilter("");

    /** Compiled session-allowlist pattern; the raw pattern is exposed via {@link #sessionPattern(String)}. */
    private static volatile Object sessionPatternFilter = buildSessionPatternFilter("");

    /** Session filter wrapped with {@link LoggingObjectInputFilterHandler} for rejection logging. */
    private static volatile Object sessionFilter = withLogging(sessionPatternFilter);

    /** System-property prefix storing each filter property's original startup value. */
    static final String ORIGINAL_VALUE_PROPERTY_PREFIX = "coldfusion.original.";

    /** Wraps {@code filter} with rejection logging (a no-op for a {@code null} filter). */
    private static Object withLogging(Object filter) {
        // The filter is null when the serial filter API is unavailable; in that case no proxy is
        // made.
        if (filter == null) {
            return null;
        }
        return SerialFilterApi.newProxy(new LoggingObjectInputFilterHandler(filter));
    }

    /**
     * Returns the closed filter built from {@link #closedPattern(String)}, with rejection logging.
     * Recreated after each {@link #loadJavaSerializationFilter(String)} since it carries that run's
     * user prefix. Returns {@code null} when the serial filter API is unavailable.
     */
    public static Object closedBaselineFilter() {
        // The field is volatile, so callers see the filter from the most recent load. It may be
        // null.
        return closedFilter;
    }

    /**
     * The closed-filter pattern: the gadget denies, then the user prefix, then the default
     * whitelisted packages, ending in the reject-all {@code !*} so every unmatched class is rejected.
     */
    static String closedPattern(String userFilterPrefix) {
        // The gadget denies come first, so no entry in the user prefix can admit those classes.
        // The prefix must be empty or end with ';'. For example, a prefix "a.B;" gives
        // GADGET_DENIES + "a.B;" + the defaults + "!*".
        return GADGET_DENIES
                + userFilterPrefix
                + DEFAULT_WHITELISTED_PACKAGES
                + "!*";
    }

    /**
     * Builds the closed baseline filter from {@link #closedPattern(String)}, wrapped with rejection
     * logging. Returns {@code null} when the serial filter API is unavailable.
     */
    static Object buildClosedFilter(String userFilterPrefix) {
        // Without the API there is no filter object, and callers must handle null.
        if (!SerialFilterApi.isAvailable()) {
            return null;
        }
        return withLogging(SerialFilterApi.createFilter(closedPattern(userFilterPrefix)));
    }

    /** Returns the session-allowlist filter (built from {@link #sessionPattern(String)}); recreated after each {@link #loadJavaSerializationFilter(String)} since it carries that run's user prefix. */
    public static Object sessionAllowlistFilter()
    {
        // The value may be null when the API is unavailable. This is the logging wrapper;
        // isSessionClassAllowed checks the unwrapped filter, so its rejections are not logged.
        return sessionFilter;
    }

    /**
     * Whether {@code type}, as deserialized from an external Java session, is not rejected by the
     * session pattern filter. Always {@code true} when no pattern filter exists.
     */
    public static boolean isSessionClassAllowed(Class<?> type) {
        // A dynamic proxy class is allowed only when all of its interfaces are.
        if (java.lang.reflect.Proxy.isProxyClass(type)) {
            // An interface is never itself a proxy class, so recursion is one level deep. A proxy
            // with no interfaces is allowed.
            for (Class<?> iface : type.getInterfaces()) {
                if (!isSessionClassAllowed(iface)) {
                    return false;
                }
            }
            return true;
        }
        // The volatile field is read once so that the null test and the check use the same filter.
        Object filter = sessionPatternFilter;
        if (filter == null) {
            return true;
        }
        // Check the single class against the session pattern filter.
        return !"REJECTED".equals(
                SerialFilterApi.check(filter, SerialFilterApi.Info.ofClass(type)));
    }

    /**
     * The session pattern: the session gadget denies, then the user prefix, then the session
     * whitelisted packages, ending in the reject-all {@code !*} so every unmatched class is rejected.
     */
    static String sessionPattern(String userFilterPrefix) {
        // The session denies, including !java.net.URL, must stay ahead of the java.net.** grant in
        // SESSION_WHITELISTED_PACKAGES, or URL would match the grant first. The user prefix must
        // be empty or end with ';'.
        return SESSION_GADGET_DENIES
                + userFilterPrefix
                + SESSION_WHITELISTED_PACKAGES
                + "!*";
    }

    /** Builds the session-allowlist filter from {@link #sessionPattern(String)}; returns {@code null} when the serial filter API is unavailable. */
    private static Object buildSessionPatternFilter(String userFilterPrefix) {
        // This returns null without the API, which makes isSessionClassAllowed allow every class.
        if (!SerialFilterApi.isAvailable()) {
            return null;
        }
        return SerialFilterApi.createFilter(sessionPattern(userFilterPrefix));
    }

    /**
     * Creates a serialization filter for a single stream by merging the stream-specific rules with
     * the current JVM-wide filter; classes left undecided are rejected.
     *
     * @param streamRules stream-specific filter; must not be null
     * @return the merged filter
     */
    public static Object createStreamFilter(Object streamRules)
    {
        return createStreamFilter(streamRules, SerialFilterApi.getSerialFilter());
    }

    /**
     * Merges {@code streamRules} with {@code jvmWideFilter}, or with the closed filter when
     * {@code jvmWideFilter} is null; classes left undecided are rejected.
     */
    public static Object createStreamFilter(Object streamRules, Object jvmWideFilter)
    {
        if (streamRules == null) {
            throw new NullPointerException("streamRules");
        }

        // Base on the JVM-wide filter, or the closed filter when none is set.
        Object base = jvmWideFilter != null ? jvmWideFilter : closedFilter;
        // The merge uses the JVM-wide filter when one is set, otherwise the closed filter. If both
        // are null, base is null.
        return SerialFilterApi.rejectUndecidedClass(SerialFilterApi.merge(streamRules, base));
    }

    /** @return {@code s} with control characters neutralized and length bounded, for safe log output. */
    public static String sanitizeForLog(String s) {
        // Only ASCII control characters match. "a\nb" becomes "a_b", and null becomes "null".
        String clean = (s == null) ? "null" : CONTROL_CHARS.matcher(s).replaceAll("_");
        // A 300-character input keeps its first 256 characters and gains "...", 259 in total.
        return clean.length() > MAX_LOG_TEXT_LENGTH ? clean.substring(0, MAX_LOG_TEXT_LENGTH) + "..." : clean;
    }

    /**
     * Returns the first captured value of {@code systemProp}, stored in the system property
     * {@link #ORIGINAL_VALUE_PROPERTY_PREFIX}{@code <systemProp>}. On the first call the trimmed
     * {@code current} value (or an empty string) is captured; later calls return that capture,
     * so the filter is never rebuilt on top of a previously modified value.
     */
    static String originalValue(String systemProp, String current) {
        String key = ORIGINAL_VALUE_PROPERTY_PREFIX + systemProp;
        String saved = System.getProperty(key);
        // The capture happens only on the first call. Later runs ignore the current
        // jdk.serialFilter, which by then holds the pattern built here, so the pattern does not
        // grow on each load.
        if (saved == null) {
            saved = (current == null) ? "" : current.trim();
            System.setProperty(key, saved);
        }
        return saved;
    }

    /** Set to false to let the JVM-wide filter allow all classes instead of rejecting unlisted ones. */
    private static final boolean DEFAULT_DESERIALIZATION_BLOCKING = Boolean.parseBoolean(
        System.getProperty("coldfusion.deserialization.safeguard.enabled", "true"));

    // Java Serialization Filter Configuration
    private static final String[] SYSTEM_PROPS = {"jdk.serialFilter"};

    /**
     * Loads Java serialization filter configuration and applies JVM-wide filtering.
     *
     * The pattern consists of, in order: the original jdk.serialFilter value, the contents of
     * lib/serialfilter.txt, the default whitelisted packages, and finally the reject-all !*
     * (or the allow-all * when coldfusion.deserialization.safeguard.enabled=false).
     * It is set as the system property and, where the ObjectInputFilter API is available,
     * installed programmatically with rejection logging.
     *
     * @throws RuntimeException if the filter cannot be configured
     */
    public static void loadJavaSerializationFilter(final String coldfusionHome)
    {
        try {
            for (String systemProp : SYSTEM_PROPS) {
                StringBuilder patternSB = new StringBuilder();
                StringBuilder userFilterPrefix = new StringBuilder();

                // LAYER 1: Add whitelisted packages
                patternSB.append(getDefaultWhitelistedPackages());

                // The flag is read once at class initialisation. Any property value other than
                // "true" (ignoring case) selects the allow-all ending.
                if (DEFAULT_DESERIALIZATION_BLOCKING) {
                    // Reject every class not matched by the patterns before it
                    patternSB.append("!*;");
                } else {
                    patternSB.append("*;");
                    // This warning is logged on every load while the safeguard is disabled.
                    CFLogs.SERVER_LOG.warn("[SerializationFilterManager] Deserialization safeguard is disabled (coldfusion.deserialization.safeguard.enabled=false); the JVM-wide filter allows all classes. External sessions, cache values, ObjectLoad, Memcached and GCP Pub/Sub still enforce their closed allowlists; allow further classes in serialfilter.txt.");
                }

                // LAYER 2: Load user customizations from serialfilter.txt
                File serialFilterFile = new File(coldfusionHome + "/lib/serialfilter.txt");
                // A missing file, or a directory at that path, is skipped without logging.
                if(serialFilterFile.exists() && !serialFilterFile.isDirectory()){
                    try{
                        byte[] bytes = Files.readAllBytes(serialFilterFile.toPath());
                        // The file is decoded with the platform default charset. Blank content
                        // adds nothing.
                        String whitelistedPackages = new String(bytes).trim();
                        if (!whitelistedPackages.isEmpty()) {
                            // Inserting at 0 places the file entries ahead of the defaults. The
                            // same text goes into the user prefix, so the closed and session
                            // filters carry it too.
                            patternSB.insert(0, whitelistedPackages + ";");
                            userFilterPrefix.insert(0, whitelistedPackages + ";");
                        }
                    } catch (IOException ioe) {
                        // Log error but continue with the remaining pattern
                        CFLogs.SERVER_LOG.error("[SerializationFilterManager] Failed to read serialfilter.txt: " + ioe.getMessage(), ioe);
                    } catch (Exception e) {
                        // Log error but continue with the remaining pattern
                        CFLogs.SERVER_LOG.error("[SerializationFilterManager] Failed to read serialfilter.txt: " + e.getMessage(), e);
                    }
                }

                // LAYER 3: Prepend the original value of the system property
                String userFilterPattern = originalValue(systemProp, System.getProperty(systemProp));
                // Inserting at 0 again places the original property value ahead of the file
                // entries. The layers therefore appear in reverse of the order they are built.
                if (!userFilterPattern.isEmpty()) {
                    patternSB.insert(0, userFilterPattern + ";");
                    userFilterPrefix.insert(0, userFilterPattern + ";");
                }

                // For an original value "a.B" and file content "c.**", the pattern is "a.B;c.**;"
                // + defaults + "!*;".
                String finalPattern = patternSB.toString();

                // Set the system property
                System.setProperty(systemProp, finalPattern);

                // Try to set the filter programmatically
                boolean filterSet = false;

                // Try Java 8 backport first (sun.misc.ObjectInputFilter.Config)
                if (!filterSet) {
                    // setSerialFilter refuses to replace a filter that is already installed. That
                    // failure is logged and returns false here.
                    filterSet = trySetJava8BackportFilter(finalPattern);
                }

                // Try Java 9+ standard API (java.io.ObjectInputFilter.Config) if not set
                if (!filterSet) {
                    // Each setter is tried only while none has succeeded, so at most one filter is
                    // installed.
                    filterSet = trySetJava9Filter(finalPattern);
                }

                // If filter still not set and there was an existing filter, force override for hardening
                if (!filterSet && SerialFilterApi.getSerialFilter() != null) {
                    // A forced override is attempted whenever the JVM already holds a filter that
                    // blocks setSerialFilter: one the filter config built from jdk.serialFilter, or
                    // the one an earlier load installed. A failure here leaves only the system
                    // property set.
                    try {
                        forceSetSerialFilter(finalPattern);
                        filterSet = true;
                        CFLogs.SERVER_LOG.info("[SerializationFilterManager] Forced override of existing serial filter");
                    } catch (Exception e) {
                        CFLogs.SERVER_LOG.warn("[SerializationFilterManager] Failed to force override serial filter: " + e.getMessage());
                        // Don't throw - at least the system property is set
                    }
                }

                // (Re)create the closed filter so it includes this run's user-supplied prefix.
                closedFilter = buildClosedFilter(userFilterPrefix.toString());
                // (Re)create the session-allowlist pattern so it includes this run's user prefix too.
                sessionPatternFilter = buildSessionPatternFilter(userFilterPrefix.toString());
                // The logging session filter is rebuilt from the new pattern filter so that both
                // reflect this run's prefix. Both are rebuilt even if reading serialfilter.txt
                // failed, in which case the prefix lacks the file content.
                sessionFilter = withLogging(sessionPatternFilter);

                // Reaching here means the pattern applies only through the jdk.serialFilter
                // property.
                if (!filterSet) {
                    CFLogs.SERVER_LOG.warn("[SerializationFilterManager] ObjectInputFilter API not available. Filter set via system property only. Upgrade to Java 8u121+ or Java 9+ for programmatic filtering with logging.");
                }
            }
        } catch (Exception e) {
            // Throw exception - serialization filtering is critical security component
            // If it cannot be configured, the system should fail to start
            CFLogs.SERVER_LOG.error("[SerializationFilterManager] Failed to configure serialization filter: " + e.getMessage(), e);
            // Only exceptions not handled inside the loop reach here. Rethrowing them unchecked
            // aborts startup.
            throw new RuntimeException("CRITICAL: Failed to configure serialization filter - system is vulnerable", e);
        }
    }

    /**
     * Tries to set ObjectInputFilter using the Java 8 backport API.
     * Uses sun.misc.ObjectInputFilter.Config and wraps it in a logging proxy.
     */
    private static boolean trySetJava8BackportFilter(String pattern) {
        // A missing class means the backport API is absent. Any other failure is logged and also
        // yields false.
        try {
            // Try to load sun.misc.ObjectInputFilter.Config (Java 8 backport)
            Class<?> configClass = Class.forName("sun.misc.ObjectInputFilter$Config");
            Method createFilterMethod = configClass.getMethod("createFilter", String.class);
            Object patternFilter = createFilterMethod.invoke(null, pattern);

            // Wrap it in a logging proxy implementing sun.misc.ObjectInputFilter
            Class<?> filterInterface = Class.forName("sun.misc.ObjectInputFilter");
            LoggingObjectInputFilterHandler handler = new LoggingObjectInputFilterHandler(patternFilter);
            // The proxy implements the sun.misc interface, so setSerialFilter accepts it.
            Object loggingFilter = java.lang.reflect.Proxy.newProxyInstance(
                filterInterface.getClassLoader(),
                new Class[]{filterInterface},
                handler
            );

            // The setter is looked up by the sun.misc interface type, matching its declared
            // parameter.
            Method setSerialFilterMethod = configClass.getMethod("setSerialFilter", filterInterface);
            setSerialFilterMethod.invoke(null, loggingFilter);

            CFLogs.SERVER_LOG.info("[SerializationFilterManager] Successfully set ObjectInputFilter using Java 8 backport (sun.misc) with logging");
            return true;
        } catch (ClassNotFoundException e) {
            // Backport API not present, try next method
            return false;
        } catch (Exception e) {
            CFLogs.SERVER_LOG.warn("[SerializationFilterManager] Failed to set Java 8 backport filter: " + e.getMessage());
            return false;
        }
    }

    /**
     * Tries to set ObjectInputFilter using Java 9+ standard API with logging.
     * Wraps the pattern filter in a proxy to intercept checkInput calls and log REJECTED statuses.
     */
    private static boolean trySetJava9Filter(String pattern) {
        try {
            // Try to load java.io.ObjectInputFilter.Config (standard API)
            Class<?> configClass = Class.forName("java.io.ObjectInputFilter$Config");
            Method createFilterMethod = configClass.getMethod("createFilter", String.class);
            Object patternFilter = createFilterMethod.invoke(null, pattern);

            // Wrap it in a logging proxy implementing java.io.ObjectInputFilter
            Class<?> filterInterface = Class.forName("java.io.ObjectInputFilter");
            LoggingObjectInputFilterHandler handler = new LoggingObjectInputFilterHandler(patternFilter);
            Object loggingFilter = java.lang.reflect.Proxy.newProxyInstance(
                filterInterface.getClassLoader(),
                new Class[]{filterInterface},
                handler
            );

            Method setSerialFilterMethod = configClass.getMethod("setSerialFilter", filterInterface);
            setSerialFilterMethod.invoke(null, loggingFilter);

            CFLogs.SERVER_LOG.info("[SerializationFilterManager] Successfully set ObjectInputFilter using Java 9+ standard API (java.io) with logging");
            return true;
        } catch (ClassNotFoundException e) {
            // Standard API not present
            return false;
        } catch (Exception e) {
            CFLogs.SERVER_LOG.warn("[SerializationFilterManager] Failed to set Java 9+ filter: " + e.getMessage());
            return false;
        }
    }

    /**
     * Forces an override of an existing serial filter using reflection.
     * This is used when a filter was already set but we want to override it for hardening.
     * Uses reflection to set the private serialFilter field in the Config class.
     * Tries both java.io and sun.misc versions of the API.
     * Wraps the pattern filter in a proxy to intercept checkInput calls and log REJECTED statuses.
     */
    private static void forceSetSerialFilter(String pattern) {
        boolean success = false;
        Exception lastException = null;

        // Try Java 9+ standard API first (java.io.ObjectInputFilter.Config)
        try {
            // The java.io API is tried first here, which is the reverse of the order used by the
            // trySet methods.
            Class<?> configClass = Class.forName("java.io.ObjectInputFilter$Config");
            Method createFilterMethod = configClass.getMethod("createFilter", String.class);
            Object patternFilter = createFilterMethod.invoke(null, pattern);

            // Wrap it in a logging proxy implementing java.io.ObjectInputFilter
            Class<?> filterInterface = Class.forName("java.io.ObjectInputFilter");
            LoggingObjectInputFilterHandler handler = new LoggingObjectInputFilterHandler(patternFilter);
            Object loggingFilter = java.lang.reflect.Proxy.newProxyInstance(
                filterInterface.getClassLoader(),
                new Class[]{filterInterface},
                handler
            );

            // Use reflection to directly set the private serialFilter field
            // This bypasses the "already set" check in setSerialFilter
            // Note: Field name "serialFilter" is a JDK implementation detail
            java.lang.reflect.Field f = configClass.getDeclaredField("serialFilter");
            // This can fail under module encapsulation. The exception is recorded, and the
            // sun.misc path is then tried.
            f.setAccessible(true);
            f.set(null, loggingFilter);

            CFLogs.SERVER_LOG.info("[SerializationFilterManager] Forced override using Java 9+ API (java.io) with logging");
            success = true;
        } catch (ClassNotFoundException e) {
            // Standard API not present, try sun.misc version
        } catch (Exception e) {
            lastException = e;
        }

        // If not successful, try sun.misc.ObjectInputFilter.Config (Java 8 backport)
        if (!success) {
            try {
                // This runs only if the java.io attempt did not succeed.
                Class<?> configClass = Class.forName("sun.misc.ObjectInputFilter$Config");
                Method createFilterMethod = configClass.getMethod("createFilter", String.class);
                Object patternFilter = createFilterMethod.invoke(null, pattern);

                // Wrap it in a logging proxy implementing sun.misc.ObjectInputFilter
                Class<?> filterInterface = Class.forName("sun.misc.ObjectInputFilter");
                LoggingObjectInputFilterHandler handler = new LoggingObjectInputFilterHandler(patternFilter);
                Object loggingFilter = java.lang.reflect.Proxy.newProxyInstance(
                    filterInterface.getClassLoader(),
                    new Class[]{filterInterface},
                    handler
                );

                // Set the private serialFilter field
                java.lang.reflect.Field f = configClass.getDeclaredField("serialFilter");
                f.setAccessible(true);
                f.set(null, loggingFilter);

                CFLogs.SERVER_LOG.info("[SerializationFilterManager] Forced override using Java 8 backport (sun.misc) with logging");
                success = true;
            } catch (ClassNotFoundException e) {
                CFLogs.SERVER_LOG.error("[SerializationFilterManager] ObjectInputFilter API not available in this Java version");
            } catch (Exception e) {
                lastException = e;
            }
        }

        if (!success) {
            String message = "[SerializationFilterManager] Failed to force override serial filter";
            // lastException may come from the java.io attempt even when sun.misc is simply absent.
            // Either way this method throws, and the caller logs a warning.
            if (lastException != null) {
                CFLogs.SERVER_LOG.error(message + ": " + lastException.getMessage(), lastException);
                throw new RuntimeException(message, lastException);
            } else {
                CFLogs.SERVER_LOG.error(message + ": ObjectInputFilter API not available");
                throw new RuntimeException(message + ": ObjectInputFilter API not available");
            }
        }
    }

    private static String getDefaultWhitelistedPackages()
    {
        return DEFAULT_WHITELISTED_PACKAGES;
    }

    private static boolean isDefaultDeserializationBlocking()
    {
        return DEFAULT_DESERIALIZATION_BLOCKING;
    }
}
