package coldfusion.util;

import coldfusion.log.CFLogs;
import coldfusion.regex.oro.MatchCancellation;
import coldfusion.regex.oro.MatchInterruptedException;

import com.google.re2j.Pattern;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Shared, hardened regex evaluation used by the runtime regex functions.
 *
 * <p>
 * Guards against two classes of regex denial of service:
 * </p>
 *
 * <ul>
 * <li><b>Catastrophic backtracking</b> &mdash; a crafted pattern+input
 * combination drives an exponential number of engine steps. Mitigated by
 * routing patterns through the linear-time RE2/J engine when it accepts them,
 * and by running every match (RE2/J, JDK fallback and ORO via
 * {@link #runOroBounded}) under a cancellable wall-clock watchdog.</li>
 * <li><b>Compilation/expansion blow-up</b> &mdash; a compact quantified
 * pattern that expands to an enormous compiled form (for example
 * {@code a{5000}}). Mitigated by the compiled-size expansion estimator in
 * {@link #regexGate}.</li>
 * </ul>
 *
 * <p>
 * The budgets are best-effort guards and can be tuned via the
 * {@code coldfusion.saferegex.*} system properties:
 * </p>
 *
 * <ul>
 * <li>{@code coldfusion.saferegex.maxpatternlen} &mdash; maximum pattern length
 * (default 1000).</li>
 * <li>{@code coldfusion.saferegex.maxsubjectlen} &mdash; maximum subject/input
 * length (default 100000).</li>
 * <li>{@code coldfusion.saferegex.matchtimeoutms} &mdash; per-match wall-clock
 * budget in milliseconds (default 250; 0 or less rejects every match).</li>
 * <li>{@code coldfusion.saferegex.maxexpansion} &mdash; maximum estimated
 * compiled size (default 100000).</li>
 * </ul>
 *
 * <p>
 * This class takes no CFML request context as a parameter, so the ORO regex
 * code can use it without that dependency.
 * </p>
 */
public final class SafeRegex {

    private SafeRegex() {
    }

    /**
     * Sentinel cached when a pattern cannot be compiled by a given engine, so we
     * do not re-attempt (and re-throw) compilation on every call.
     */
    private static final Object INCOMPATIBLE = new Object();

    /**
     * Number of compiled patterns retained per engine.
     */
    private static final int PATTERN_CACHE_SIZE = 500;

    /**
     * Maximum pattern length. Longer patterns are rejected by
     * {@link #regexGate}. Settable via the
     * {@code coldfusion.saferegex.maxpatternlen} system property.
     */
    static final int MAX_PATTERN_LEN = intSetting("coldfusion.saferegex.maxpatternlen", 1000);

    /**
     * Maximum subject length. Longer subjects are rejected by
     * {@link #regexGate}. Settable via the
     * {@code coldfusion.saferegex.maxsubjectlen} system property.
     */
    static final int MAX_SUBJECT_LEN = intSetting("coldfusion.saferegex.maxsubjectlen", 100000);

    /**
     * Per-match wall-clock budget in milliseconds. Settable via the
     * {@code coldfusion.saferegex.matchtimeoutms} system property.
     */
    static final long MATCH_TIMEOUT_MS = intSetting("coldfusion.saferegex.matchtimeoutms", 250);

    /**
     * Per-thread deadline ({@link System#nanoTime()} based) of the current
     * {@link #runWithMatchBudget(Runnable)} call. {@code null} means no budget
     * is active; {@code 0} means a budget is active but its deadline starts at
     * the first match.
     */
    private static final ThreadLocal<Long> MATCH_DEADLINE_NANOS = new ThreadLocal<Long>();

    /**
     * Maximum estimated compiled size of a single regex, in abstract units
     * of roughly one compiled instruction. The expansion estimator in
     * {@link #withinExpansionBudget(String)} computes a rough upper bound of
     * the compiled size for the pattern and short-circuits when this budget
     * is exceeded.
     * <p>
     * Settable via the {@code coldfusion.saferegex.maxexpansion} system
     * property.
     */
    static final long MAX_REGEX_EXPANSION = intSetting("coldfusion.saferegex.maxexpansion", 100_000);

    /**
     * Bound on the recursion depth the expansion estimator will follow into
     * nested groups. A pattern that exceeds this nesting depth is estimated
     * as exceeding {@link #MAX_REGEX_EXPANSION}, rejecting it via the same
     * gate.
     */
    private static final int MAX_ESTIMATOR_DEPTH = 500;

    /**
     * Shared RE2/J pattern cache.
     */
    private static final LruCache RE2_PATTERN_CACHE = new LruCache(PATTERN_CACHE_SIZE) {
        @Override
        protected Object fetch(Object key) {
            PatternKey patternKey = (PatternKey) key;
            try {
                // The cache key includes case sensitivity, so the same pattern text compiles once
                // per flag value.
                return Pattern.compile(patternKey.pattern, patternKey.caseSensitive ? 0 : Pattern.CASE_INSENSITIVE);
            } catch (RuntimeException ignored) {
                // Patterns RE2 cannot compile fall back to the JDK engine
                // rather than failing the call.
                return INCOMPATIBLE;
            }
        }
    };

    /**
     * Shared fallback pattern cache for the JDK engine, used for patterns
     * RE2/J cannot accept. These matches run under the wall-clock watchdog.
     */
    private static final LruCache JAVA_PATTERN_CACHE = new LruCache(PATTERN_CACHE_SIZE) {
        @Override
        protected Object fetch(Object key) {
            PatternKey patternKey = (PatternKey) key;
            try {
                return java.util.regex.Pattern.compile(patternKey.pattern,
                        patternKey.caseSensitive ? 0 : java.util.regex.Pattern.CASE_INSENSITIVE);
            } catch (RuntimeException ignored) {
                // If the JDK engine cannot compile this pattern,
                // matchesWithWatchdog returns false, so the negative result
                // is cached.
                return INCOMPATIBLE;
            }
        }
    };

    /**
     * Single daemon thread shared across all {@link Watchdog} instances.
     */
    private static final ScheduledExecutorService WATCHDOG = createWatchdog();

    private static ScheduledExecutorService createWatchdog() {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "SafeRegex-watchdog");
                // As a daemon, the shared watchdog thread does not keep the JVM from exiting.
                t.setDaemon(true);
                return t;
            }
        });
        // Without this, every cancelled ScheduledFuture (the steady state for
        // matches that finish under their budget) stays in the queue until
        // its scheduled time passes.
        executor.setRemoveOnCancelPolicy(true);
        return executor;
    }

    // ==================================================================
    // Regex Engine compilation and evaluation. 
    // ==================================================================

    /**
     * Match {@code subject} against {@code pattern} (full match), using the
     * RE2/J engine when it accepts the pattern, falling back to the JDK
     * engine otherwise. Both run under the cancellable watchdog and return
     * false on timeout.
     *
     * @param pattern        CFML regex pattern
     * @param subject        input string
     * @param caseSensitive  case-sensitive matching
     * @return true if the entire subject matches the pattern
     */
    public static boolean matches(String pattern, String subject, boolean caseSensitive) {
        // The gate runs before any compilation, so oversized or over-expanding patterns never
        // reach either pattern cache.
        if (!regexGate(pattern, subject)) {
            return false;
        }

        // Prefer RE2/J, which executes in linear time without backtracking.
        Pattern re2Pattern = getRe2Pattern(pattern, caseSensitive);
        if (re2Pattern != null) {
            return runRegexBounded(subject, false, (CharSequence interruptible) -> re2Pattern.matcher(interruptible).matches());
        }

        // The JDK fallback is reached only for patterns RE2/J rejected. It is bounded by the same
        // watchdog and shared deadline.
        return matchesWithWatchdog(new PatternKey(pattern, caseSensitive), subject);
    }

    /**
     * Run {@code operation} under one per-function-call regex budget. Nested
     * calls inherit the caller&rsquo;s remaining budget and cannot grant
     * themselves a fresh full timeout; matches attempted after the deadline
     * fail immediately.
     *
     * @param operation function body or callback containing regex operations
     */
    public static void runWithMatchBudget(Runnable operation) {
        Long previousDeadline = MATCH_DEADLINE_NANOS.get();
        if (previousDeadline == null) {
            // The deadline is set when the first match starts.
            MATCH_DEADLINE_NANOS.set(0L);
        }
        try {
            operation.run();
        } finally {
            // The previous deadline is restored exactly, so an outer budget, started or not, is
            // left as the nested call found it.
            if (previousDeadline == null) {
                MATCH_DEADLINE_NANOS.remove();
            } else {
                MATCH_DEADLINE_NANOS.set(previousDeadline);
            }
        }
    }

    /**
     * <b>Input gate</b> for the CFML regex functions. Rejects the call when
     * the pattern or subject is null, when either exceeds its configured
     * size budget, when the pattern's estimated compiled size exceeds its
     * budget, or when the regex wall-clock budget is already exhausted.
     *
     * @return true if the regex function should run the call
     */
    public static boolean regexGate(String pattern, String subject) {
        if (pattern == null || subject == null) {
            return false;
        }

        // Both lengths are counted in UTF-16 code units, the same units boundedPrefix cuts at.
        if (pattern.length() > MAX_PATTERN_LEN
                || subject.length() > MAX_SUBJECT_LEN) {
            CFLogs.SECURITY_LOG.debug(
                    "SafeRegex: rejected oversized pattern or subject");
            return false;
        }

        if (!withinExpansionBudget(pattern)) {
            CFLogs.SECURITY_LOG.debug(
                    "SafeRegex: rejected pattern exceeding compiled-size budget");
            return false;
        }

        // This can start the shared deadline as a side effect when a budget is open but not yet
        // started. The clock therefore runs from the gate check, not from the later match.
        return remainingMatchBudgetNanos() > 0;
    }

    /**
     * Return a cached RE2/J {@link Pattern} for the given CFML pattern, or
     * {@code null} when RE2 cannot compile it and the caller must fall back
     * to the JDK engine.
     */
    public static Pattern getRe2Pattern(String pattern, boolean caseSensitive) {
        Object result = RE2_PATTERN_CACHE.get(new PatternKey(pattern, caseSensitive));
        // INCOMPATIBLE is compared by identity. It is a private object no compiler returns, so a
        // null result always means RE2/J rejected the pattern.
        return result == INCOMPATIBLE ? null : (Pattern) result;
    }

    /**
     * Return {@code subject} truncated to {@link #MAX_SUBJECT_LEN} when it
     * exceeds that bound, else unchanged. Capped subjects keep their first
     * {@link #MAX_SUBJECT_LEN} code units.
     *
     * @see #isSubjectLengthBounded(String)
     * @see #MAX_SUBJECT_LEN
     */
    public static String boundedPrefix(String subject) {
        // A null subject passes through unchanged. Only over-long subjects are cut.
        if (subject != null && subject.length() > MAX_SUBJECT_LEN) {
            return subject.substring(0, MAX_SUBJECT_LEN);
        }
        return subject;
    }

    /**
     * @return {@code true} when {@code subject} is non-null and within
     *         {@link #MAX_SUBJECT_LEN}; {@code false} otherwise.
     * @see #MAX_SUBJECT_LEN
     */
    public static boolean isSubjectLengthBounded(String subject) {
        return subject != null && subject.length() <= MAX_SUBJECT_LEN;
    }

    /**
     * JDK fallback: compile-and-match the pattern under the wall-clock
     * watchdog.
     */
    private static boolean matchesWithWatchdog(PatternKey key, String subject) {
        Object patternOrMarker = JAVA_PATTERN_CACHE.get(key);
        if (patternOrMarker == INCOMPATIBLE) {
            // The JDK engine already rejected this pattern.
            return false;
        }

        // The cast holds because INCOMPATIBLE was handled above, so the cache returned a compiled
        // JDK pattern.
        return runJavaRegexBounded(subject, false,
                cs -> ((java.util.regex.Pattern) patternOrMarker).matcher(cs).matches());
    }

    /**
     * Run a cancellable match closure under the per-function-call budget.
     * Returns {@code timeoutResult} when the budget is already exhausted or
     * when the closure is interrupted.
     */
    public static <T> T runJavaRegexBounded(String subject, T timeoutResult,
            Function<CharSequence, T> matchOperation) {
        return runRegexBounded(subject, timeoutResult, matchOperation);
    }

    public static <T> T runRegexBounded(String subject, T timeoutResult,
            Function<CharSequence, T> matchOperation) {
        // A null subject is logged with length 0.
        return runRegexBounded(subject, subject == null ? 0 : subject.length(), timeoutResult, matchOperation);
    }

    private static <T> T runRegexBounded(String subject, int subjectLength, T timeoutResult,
            Function<CharSequence, T> matchOperation) {
        long timeoutNanos = remainingMatchBudgetNanos();
        if (timeoutNanos <= 0) {
            return timeoutResult;
        }

        MatchCancellation token = new MatchCancellation();
        // The watchdog first fires after the full budget, then re-arms by the
        // token's measured running time (see Watchdog.run).
        Watchdog watchdog = new Watchdog(token, timeoutNanos);
        // The watchdog is armed before the match starts, so even the first character access is
        // covered by the budget.
        watchdog.schedule(timeoutNanos);
        // Installing the token lets engine code that polls the installed MatchCancellation see
        // this match's cancellation. The previous token is kept so a bounded call nested inside
        // another one restores the outer token on exit.
        MatchCancellation previous = MatchCancellation.install(token);
        long startNanos = System.nanoTime();
        try {
            InterruptibleCharSequence interruptibleSubject =
                    new InterruptibleCharSequence(subject, token);
            return matchOperation.apply(interruptibleSubject);
        } catch (RegexTimeoutException | MatchInterruptedException e) {
            logAbortedMatch(e, subjectLength, System.nanoTime() - startNanos);
            return timeoutResult;
        } catch (StackOverflowError error) {
            // A stack overflow is not treated as a timeout. It is wrapped in an unchecked
            // exception and propagates to the caller instead of returning timeoutResult.
            throw new RuntimeException(error);
        } finally {
            // Restore the outer token before stopping the watchdog.
            MatchCancellation.install(previous);
            watchdog.finish();
        }
    }

    private static final class Watchdog implements Runnable {
        // Floor for a re-arm delay so this retry loop can never busy-spin.
        private static final long MIN_REARM_NANOS = TimeUnit.MILLISECONDS.toNanos(10);

        private final MatchCancellation token;
        private final long budgetNanos;
        private volatile boolean finished;
        private volatile ScheduledFuture<?> future;

        Watchdog(MatchCancellation token, long budgetNanos) {
            this.token = token;
            this.budgetNanos = budgetNanos;
        }

        /**
         * The future is published before finished is read, and both fields are volatile. If
         * finish() runs between the two steps, it either cancels this future or this check does. A
         * re-armed task therefore cannot outlive the match.
         */
        void schedule(long delayNanos) {
            ScheduledFuture<?> next =
                    WATCHDOG.schedule(this, delayNanos, TimeUnit.NANOSECONDS);
            future = next;
            if (finished) {
                next.cancel(false);
            }
        }

        @Override
        public void run() {
            // cancel(false) cannot stop a run that has already started. A late run after finish()
            // must do nothing, so it never cancels a token that may already belong to a finished
            // match.
            if (finished) {
                return;
            }
            // Budget is measured against the token's running time, not
            // wall-clock time.
            long remaining = budgetNanos - token.runningNanos();
            if (remaining > 0) {
                // Floor the re-arm delay so a tiny remainder cannot make the
                // scheduler re-arm with a near-zero delay.
                schedule(Math.max(remaining, MIN_REARM_NANOS));
            } else {
                token.cancel();
            }
        }

        void finish() {
            finished = true;
            ScheduledFuture<?> current = future;
            if (current != null) {
                // The cancel does not interrupt the watchdog thread. Because of the
                // remove-on-cancel policy, the cancelled task also leaves the queue immediately.
                current.cancel(false);
            }
        }
    }

    // ==================================================================
    // Helpers
    // ==================================================================

    /**
     * Minimum interval between successive "regex aborted" diagnostics, so
     * repeated aborts cannot flood CFLogs.SECURITY_LOG.
     */
    private static final long LOG_INTERVAL_NANOS = TimeUnit.SECONDS.toNanos(10);

    /**
     * Timestamp (nanoTime) of the most recent "regex aborted" diagnostic.
     * Seeded to {@code now - LOG_INTERVAL_NANOS} so that the first
     * incident always logs.
     */
    private static final AtomicLong LAST_ABORT_LOG_NANOS =
            new AtomicLong(System.nanoTime() - LOG_INTERVAL_NANOS);

    private static void logAbortedMatch(Throwable cause, int subjectLength, long elapsedNanos) {
        long now = System.nanoTime();
        long last = LAST_ABORT_LOG_NANOS.get();
        // Aborts are logged at most once per 10 s. After a log at t = 0, an abort at t = 3 s is
        // dropped and one at t = 10 s is logged.
        if (now - last < LOG_INTERVAL_NANOS) {
            return;
        }
        // Only the thread whose compareAndSet succeeds logs, so racing aborts in one interval
        // produce a single warning.
        if (!LAST_ABORT_LOG_NANOS.compareAndSet(last, now)) {
            // Another thread claimed the slot for this interval.
            return;
        }
        CFLogs.SECURITY_LOG.warn("SafeRegex: regex match aborted ("
                + cause.getClass().getSimpleName() + ") after "
                + TimeUnit.NANOSECONDS.toMillis(elapsedNanos) + " ms"
                + (subjectLength >= 0 ? "; subject length=" + subjectLength : ""));
    }

    /**
     * Run an ORO operation under the per-function-call regex budget.
     * Returns {@code timeoutResult} when the budget is already exhausted or
     * when the watchdog interrupted the operation.
     */
    public static <T> T runOroBounded(Supplier<T> matchOperation, T timeoutResult) {
        // The ORO closure ignores the wrapped subject, so it is stopped only through the installed
        // token. Passing a length of -1 leaves the subject length out of the abort log.
        return runRegexBounded("", -1, timeoutResult, ignored -> matchOperation.get());
    }

    private static long remainingMatchBudgetNanos() {
        // A negative timeout setting is clamped to 0 nanoseconds, which makes the gate and
        // runRegexBounded refuse every match.
        long perMatchNanos = TimeUnit.MILLISECONDS.toNanos(Math.max(0, MATCH_TIMEOUT_MS));
        Long deadline = MATCH_DEADLINE_NANOS.get();
        if (deadline == null) {
            return perMatchNanos;
        }

        // A stored 0 marks a budget opened by runWithMatchBudget that no match has used yet. The
        // first caller here starts the clock, so the whole call shares one deadline. With the
        // default 250 ms, a first match at time t fixes the deadline at t + 250 ms, and a match
        // starting 200 ms later gets only 50 ms.
        if (deadline.longValue() == 0L) {
            long startedDeadline = System.nanoTime() + perMatchNanos;
            MATCH_DEADLINE_NANOS.set(startedDeadline);
            return perMatchNanos;
        }

        // This goes zero or negative once the deadline has passed. Every caller treats a value of
        // 0 or less as an exhausted budget.
        return Math.min(perMatchNanos, deadline.longValue() - System.nanoTime());
    }

    /**
     * Compiled-size budget check. Returns {@code true} when the pattern's
     * estimated compiled size stays within {@link #MAX_REGEX_EXPANSION};
     * {@code false} when it would exceed the budget.
     * <p>
     * Each atom counts at least 1 unit, alternatives and sequences add up,
     * and a quantifier {@code {n}} on a subexpression of size {@code s}
     * counts {@code s * n} units.
     *
     * @param pattern the CFML regex pattern
     * @return {@code true} if the estimated compiled size is within
     *         {@link #MAX_REGEX_EXPANSION}; {@code false} otherwise
     */
    static boolean withinExpansionBudget(String pattern) {
        // Fail closed on any estimator exception.
        try {
            return new ExpansionEstimator(pattern, MAX_REGEX_EXPANSION)
                    .estimate() <= MAX_REGEX_EXPANSION;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Recursive-descent compiled-size estimator. Walks the pattern as a
     * regex grammar so atoms, alternation, quantifiers, and group prefixes
     * are distinguished.
     *
     * <p>The grammar it walks:
     *
     * <pre>
     * alternation := concat ( '|' concat )*
     * concat      := repeat*
     * repeat      := atom quantifier*
     * quantifier  := ('?' | '*' | '+' | countedFactor) ('?' | '+')?
     * countedFactor := '{' N '}' | '{' N? ',' M? '}'
     * atom        := charClass | group | escape | any other char
     * </pre>
     *
     * <p>Results are clamped to {@code budget + 1} so values that would
     * overflow never propagate.
     */
    private static final class ExpansionEstimator {
        private final String p;
        private final int len;
        private final long budget;
        private int i;

        ExpansionEstimator(String pattern, long budget) {
            this.p = pattern;
            this.len = pattern.length();
            this.budget = budget;
        }

        long estimate() {
            return alternation(0);
        }

        private long alternation(int depth) {
            long total = concat(depth);
            while (i < len && p.charAt(i) == '|') {
                i++;
                total = clampAdd(total, concat(depth));
                if (total > budget) {
                    return total;
                }
            }
            return total;
        }

        private long concat(int depth) {
            long total = 0;
            // Stopping at ')' hands control back to atom, which consumes the closing parenthesis
            // of the group.
            while (i < len && p.charAt(i) != '|' && p.charAt(i) != ')') {
                total = clampAdd(total, repeat(depth));
                if (total > budget) {
                    return total;
                }
            }
            return total;
        }

        private long repeat(int depth) {
            // The quantifiers *, + and ? leave the size unchanged, while each counted factor
            // multiplies it. For example, (ab){3}{4} is estimated at 2 * 3 * 4 = 24, and a{5000}
            // at 5000.
            long base = atom(depth);
            // Chained quantifiers (e.g. {2}{99}) are iterated so each link
            // multiplies the accumulated base by its own factor.
            while (i < len) {
                char c = p.charAt(i);
                if (c == '{') {
                    long factor = tryCountedFactor();
                    // When the braces are not a valid quantifier, the index stays on the '{'. The
                    // next repeat then reads it as a one-unit literal atom.
                    if (factor < 0) {
                        break;
                    }
                    base = clampMul(base, factor);
                } else if (c == '*' || c == '+' || c == '?') {
                    i++;
                    // Lazy / possessive modifiers do not change the count.
                    if (i < len && (p.charAt(i) == '?' || p.charAt(i) == '+')) {
                        i++;
                    }
                } else {
                    break;
                }
                if (base > budget) {
                    return base;
                }
            }
            return base;
        }

        private long atom(int depth) {
            if (i >= len) {
                return 1;
            }
            char c = p.charAt(i);
            if (c == '(') {
                // Treat nesting past MAX_ESTIMATOR_DEPTH as exceeding the
                // budget so the pattern is rejected at the gate.
                if (depth >= MAX_ESTIMATOR_DEPTH) {
                    // The index is not advanced here. The value budget + 1 makes every enclosing
                    // level return early, so the rest of the pattern is never walked.
                    return budget + 1;
                }
                i++;
                skipGroupPrefix();
                long inner = alternation(depth + 1);
                if (i < len && p.charAt(i) == ')') {
                    i++;
                }
                // An empty group still counts 1, so a pattern like (){1000} is estimated at 1000
                // rather than 0.
                return inner == 0 ? 1 : inner;
            }
            if (c == '[') {
                skipCharClass();
                return 1;
            }
            if (c == '\\') {
                // A backslash and the character after it count as one atom. A trailing lone
                // backslash would step past the end, so i is clamped to len.
                i += 2;
                if (i > len) {
                    i = len;
                }
                return 1;
            }
            i++;
            return 1;
        }

        /**
         * Parse a counted quantifier of shape {@code {n}}, {@code {n,}},
         * {@code {,m}} or {@code {n,m}} followed optionally by {@code ?} or
         * {@code +}.
         * @return the factor ({@code n} for {@code {n}}, {@code m} when a
         *         maximum is given, else {@code n + 1}), at least 1, or
         *         {@code -1} when the brace sequence is not a valid counted
         *         quantifier.
         */
        private long tryCountedFactor() {
            // The index i is only moved at the end, so every -1 return leaves the parser where it
            // was. Example factors: {3} is 3, {2,5} is 5, {4,} is 5, {,7} is 7, and {,} is 1.
            int j = i + 1;
            int nStart = j;
            while (j < len && isDigit(p.charAt(j))) {
                j++;
            }
            boolean hasMin = j > nStart;
            // Digit runs are clamped to budget + 1, so a very long count such as
            // {99999999999999999999} cannot overflow a long.
            long min = hasMin ? parseClamped(nStart, j) : 0;
            long factor;
            if (j < len && p.charAt(j) == '}') {
                if (!hasMin) {
                    return -1;
                }
                factor = min;
                j++;
            } else if (j < len && p.charAt(j) == ',') {
                j++;
                int mStart = j;
                while (j < len && isDigit(p.charAt(j))) {
                    j++;
                }
                boolean hasMax = j > mStart;
                if (j >= len || p.charAt(j) != '}') {
                    return -1;
                }
                factor = hasMax ? parseClamped(mStart, j) : (min + 1);
                j++;
            } else {
                return -1;
            }
            if (j < len && (p.charAt(j) == '?' || p.charAt(j) == '+')) {
                j++;
            }
            i = j;
            // {0} and {0,0} count as 1, so a quantifier never shrinks the estimate below its base.
            return factor < 1 ? 1 : factor;
        }

        /**
         * Consume a {@code (?...} group prefix so it is not counted as group
         * content. Handles {@code (?:}, {@code (?=}, {@code (?!},
         * {@code (?<=}, {@code (?<!}, {@code (?>}, named groups
         * {@code (?<name>}, and the mode-flag form {@code (?i:}.
         */
        private void skipGroupPrefix() {
            if (i < len && p.charAt(i) == '?') {
                i++;
                if (i >= len) {
                    return;
                }
                char c = p.charAt(i);
                if (c == ':' || c == '=' || c == '!' || c == '>') {
                    i++;
                } else if (c == '<') {
                    i++;
                    if (i < len && (p.charAt(i) == '=' || p.charAt(i) == '!')) {
                        i++;
                    } else {
                        // A named group's name is skipped up to '>' so its letters are not counted
                        // as atoms. An unterminated name consumes the rest of the pattern.
                        while (i < len && p.charAt(i) != '>') {
                            i++;
                        }
                        if (i < len) {
                            i++;
                        }
                    }
                } else {
                    // A flag group with no colon, such as (?i), stops at ')'. The group body then
                    // estimates as 0 and atom counts it as 1.
                    while (i < len && p.charAt(i) != ':' && p.charAt(i) != ')') {
                        i++;
                    }
                    if (i < len && p.charAt(i) == ':') {
                        i++;
                    }
                }
            }
        }

        /**
         * Skip a character class {@code [...]} so any quantifier characters
         * inside it (e.g. {@code [;+&}]}) are not mistaken for an outer
         * quantifier. Respects leading {@code ^}, leading {@code ]}, and
         * backslash escapes.
         */
        private void skipCharClass() {
            i++;
            if (i < len && p.charAt(i) == '^') {
                i++;
            }
            // A ']' right after '[' or '[^' is a literal member, not the end of the class.
            if (i < len && p.charAt(i) == ']') {
                i++;
            }
            while (i < len && p.charAt(i) != ']') {
                if (p.charAt(i) == '\\') {
                    // An escape skips two characters so an escaped ']' does not end the class. A
                    // trailing backslash can push i past len, which is clamped below.
                    i += 2;
                    continue;
                }
                i++;
            }
            if (i < len) {
                i++;
            }
            if (i > len) {
                i = len;
            }
        }

        private long parseClamped(int start, int end) {
            long v = 0;
            for (int k = start; k < end; k++) {
                v = (v * 10) + (p.charAt(k) - '0');
                if (v > budget) {
                    return budget + 1;
                }
            }
            return v;
        }

        private long clampAdd(long a, long b) {
            long sum = a + b;
            // The check sum < a catches long overflow, and both cases clamp to budget + 1.
            if (sum < a || sum > budget) {
                return budget + 1;
            }
            return sum;
        }

        private long clampMul(long a, long b) {
            if (a == 0 || b == 0) {
                return 0;
            }
            // Comparing against (budget + 1) / b avoids overflowing the multiplication. With the
            // default budget, a = 5000 and b = 21 give 100001 / 21 = 4762. Since 5000 > 4762, the
            // result is clamped.
            if (a > (budget + 1) / b) {
                return budget + 1;
            }
            return a * b;
        }

        private static boolean isDigit(char c) {
            return c >= '0' && c <= '9';
        }
    }

    /**
     * Read an {@code int}-valued system property; returns
     * {@code defaultValue} when the property is absent or cannot be read
     * or parsed.
     */
    public static int intSetting(String systemPropertyName,
            int defaultValue) {
        // Guard the entire read, not just the parse: a denied property read
        // also falls back to the default.
        try {
            String value = System.getProperty(systemPropertyName);
            // The value is trimmed, so " 500 " parses. A malformed number throws
            // NumberFormatException, and a denied read throws SecurityException. Both are
            // RuntimeExceptions that fall back to the default.
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (RuntimeException ignored) {
            return defaultValue;
        }
    }

    /**
     * Cache key pairing a regex pattern with its case-sensitivity flag.
     */
    private static final class PatternKey {
        final String pattern;
        final boolean caseSensitive;

        PatternKey(String pattern, boolean caseSensitive) {
            this.pattern = pattern;
            this.caseSensitive = caseSensitive;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof PatternKey)) {
                return false;
            }
            PatternKey other = (PatternKey) o;
            return caseSensitive == other.caseSensitive && pattern.equals(other.pattern);
        }

        @Override
        public int hashCode() {
            return (pattern.hashCode() * 31) + (caseSensitive ? 1 : 0);
        }
    }

    /**
     * Thrown by {@link InterruptibleCharSequence#charAt(int)} once its
     * {@link MatchCancellation} is cancelled; {@link #runRegexBounded}
     * catches it and returns the timeout result. Built without a stack
     * trace to keep timed-out matches cheap.
     */
    static final class RegexTimeoutException extends RuntimeException {
        RegexTimeoutException() {
            // With suppression and stack-trace capture both disabled, constructing the exception
            // costs little when it is thrown from deep inside a matcher.
            super(null, null, false, false);
        }
    }

    /**
     * Wraps a {@link CharSequence} so that {@code charAt()} throws
     * {@link RegexTimeoutException} once its {@link MatchCancellation} is
     * cancelled. {@code subSequence()} returns another instance sharing the
     * same token, so capture-group views participate too.
     * <p>
     * Cancellation takes effect at the matcher's next character access.
     */
    static final class InterruptibleCharSequence implements CharSequence {
        private final CharSequence inner;
        private final MatchCancellation token;

        InterruptibleCharSequence(CharSequence inner, MatchCancellation token) {
            this.inner = inner;
            this.token = token;
        }

        @Override
        public char charAt(int index) {
            // Only charAt polls the token. A matcher that is not reading characters keeps running
            // until its next read.
            if (token.isCancelled()) {
                throw new RegexTimeoutException();
            }
            return inner.charAt(index);
        }

        @Override
        public int length() {
            return inner.length();
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            // Sub-sequences keep the same token, so matching over a capture view is cancelled
            // together with the parent.
            return new InterruptibleCharSequence(inner.subSequence(start, end), token);
        }

        @Override
        public String toString() {
            return inner.toString();
        }
    }
}
