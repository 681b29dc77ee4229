package coldfusion.regex.oro;

/**
 * A cancellation token for regex matches. The token installed on a thread is
 * polled by {@link PatternMatcher} while it matches; once the token is
 * cancelled the match stops with {@link MatchInterruptedException}.
 *
 * <p>
 * The token measures how long its match has run. Time spent while the token
 * is suspended (for example while a substitution callback runs, see
 * {@link #suspendCurrent()}) is not counted.
 * </p>
 */
public class MatchCancellation {

    private static final ThreadLocal<MatchCancellation> INSTALLED = new ThreadLocal<MatchCancellation>();

    private final long createdNanos = System.nanoTime();
    private volatile boolean cancelled;
    private long suspendedNanos;
    private boolean suspended;
    private long suspendedSince;

    public MatchCancellation() {
    }

    /**
     * Makes {@code token} the current thread's token (null removes it) and
     * returns the one it replaces, so a caller can put that one back.
     */
    public static MatchCancellation install(MatchCancellation token) {
        MatchCancellation previous = INSTALLED.get();
        if (token == null) {
            INSTALLED.remove();
        } else {
            INSTALLED.set(token);
        }
        return previous;
    }

    static MatchCancellation installed() {
        return INSTALLED.get();
    }

    /**
     * Nanoseconds since the token was made, less the time it spent suspended.
     */
    public synchronized long runningNanos() {
        long now = System.nanoTime();
        long paused = suspendedNanos + (suspended ? now - suspendedSince : 0);
        return now - createdNanos - paused;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    private synchronized void suspend() {
        suspended = true;
        suspendedSince = System.nanoTime();
    }

    private synchronized void resume() {
        if (suspended) {
            suspended = false;
            suspendedNanos += System.nanoTime() - suspendedSince;
        }
    }

    /**
     * Pauses the current thread's token: it is uninstalled and stops counting
     * running time until the returned suspension is closed, which installs it
     * again. Returns null when no token is installed.
     */
    public static Suspension suspendCurrent() {
        MatchCancellation token = INSTALLED.get();
        if (token == null) {
            return null;
        }
        token.suspend();
        INSTALLED.remove();
        return new Suspension(token);
    }

    /**
     * A paused token; {@link #close()} resumes it.
     */
    public static final class Suspension {
        private final MatchCancellation token;
        private boolean closed;

        Suspension(MatchCancellation token) {
            this.token = token;
        }

        public void close() {
            if (!closed) {
                closed = true;
                install(token);
                token.resume();
            }
        }
    }
}
