package coldfusion.runtime.session.external;

import coldfusion.log.CFLogs;
import coldfusion.runtime.SessionScope;
import coldfusion.runtime.SessionValueGuard;
import coldfusion.server.SerializationFilterManager;
import coldfusion.util.RB;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SessionSerializer a utility class to get byte[] of a
 * SessionScope and vice-versa
 */
public class SessionSerializer {

    /**
     * Upper bound on distinct disallowed class names remembered for logging,
     * guarding against unbounded growth from attacker-named classes.
     */
    private static final int MAX_LOGGED_DISALLOWED_CLASSES = 1024;

    /**
     * Shared across concurrent serialize calls. Size check and add are not one atomic step, so
     * under contention the set can end slightly above the cap.
     */
    private static final Set<String> LOGGED_DISALLOWED_CLASSES =
            ConcurrentHashMap.newKeySet();

    /**
     * Store the SessionScope object as a bytes.
     */

    public static byte[] serialize(Object obj) throws IOException {
		// The first pass is unguarded and only records the first disallowed class name.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		SessionOutputStream written = writeTo(bos, obj, null);
		// Only a SessionScope gets the guarded second pass; other objects are kept as the first
		// pass wrote them.
		if (written.firstDisallowed != null && obj instanceof SessionScope) {
			// a disallowed class was written: write the session again, refusing the
			// top-level values that contain disallowed classes
			SessionScope session = (SessionScope) obj;
			bos = new ByteArrayOutputStream();
			// Null is mapped to "" because a null guardForApp would turn the guard off.
			writeTo(bos, obj, session.getAppName() == null ? "" : session.getAppName());
		}
		// Checked on the final bytes: with the default 33554432-byte budget, a 33554433-byte blob
		// is refused, matching the check in deSerialize.
		long maxBytes = SessionDeserializationFilter.configuredMaxBytes();
		if (bos.size() > maxBytes) {
			String msg = RB.getString(SessionSerializer.class, "SessionSerializer.writeTooLarge",
					bos.size(), maxBytes, SessionDeserializationFilter.LIMITS_PROPERTY);
			CFLogs.SECURITY_LOG.error(msg);
			throw new InvalidObjectException(msg);
		}
		return bos.toByteArray();
	}

    /** Serializes the object to the sink, handing back the (already closed) guard. */
    private static SessionOutputStream writeTo(OutputStream target, Object obj, String guardForApp)
            throws IOException {
        SessionOutputStream out = new SessionOutputStream(target, guardForApp);
        try {
            out.writeObject(obj);
            out.flush();
        } finally {
            // Closed before the caller reads firstDisallowed. Closing a ByteArrayOutputStream
            // leaves its content readable.
            out.close();
        }
        return out;
    }

    static final class SessionOutputStream extends ObjectOutputStream
            implements SessionValueGuard {
        private final String guardForApp;
        private String firstDisallowed;

        // guardForApp null allows every session value; otherwise values containing a
        // disallowed class are refused and logged for that app
        SessionOutputStream(OutputStream out, String guardForApp) throws IOException {
            super(out);
            this.guardForApp = guardForApp;
        }

        @Override
        protected void annotateClass(Class<?> cl) {
            // Called once per class descriptor per stream; later occurrences are written as
            // handles and never reach this check.
            check(cl);
        }

        @Override
        protected void annotateProxyClass(Class<?> cl) {
            check(cl);
        }

        private void check(Class<?> cl) {
            // Only the first disallowed name is kept; later ones are not recorded.
            if (firstDisallowed == null && !SerializationFilterManager.isSessionClassAllowed(cl)) {
                firstDisallowed = cl.getName();
            }
        }

        @Override
        public boolean allowsSessionValue(Object key, Object value) {
            // The first pass and every probe have a null guard, so probing never recurses, even
            // into a session scope nested in the value.
            if (guardForApp == null || value == null) {
                return true;
            }
            // fresh stream per value: back-references across values would make the probe
            // encode second occurrences as handles instead of walking their class refs
            SessionOutputStream probe = null;
            boolean disallowed;
            try {
                // A null guard also keeps a nested SessionScope inside the value from starting its
                // own probe.
                probe = new SessionOutputStream(new NullOutputStream(), null);
                probe.writeObject(value);
                disallowed = probe.firstDisallowed != null;
            } catch (IOException ignored) {
                // unserializable values are tagged by the normal writeObject path
                return true;
            } catch (RuntimeException ignored) {
                // behave like the unguarded path: it reports this same failure for the key
                return true;
            } finally {
                if (probe != null) {
                    try {
                        probe.close();
                    } catch (IOException ignored) {
                        // nothing was buffered
                    }
                }
            }
            if (!disallowed) {
                return true;
            }
            // probe is non-null here because the try block completed.
            logDisallowedOnce(guardForApp, key, probe.firstDisallowed);
            return false;
        }
    }

    /** Sink for the screening probe; bytes are discarded. */
    private static final class NullOutputStream extends OutputStream {
        @Override
        public void write(int b) {
            // discard
        }

        @Override
        public void write(byte[] b, int off, int len) {
            // discard
        }
    }

    /**
     * Logs each distinct disallowed class name once, remembering at most
     * MAX_LOGGED_DISALLOWED_CLASSES names.
     */
    private static void logDisallowedOnce(String appName, Object key, String className) {
        // Once 1024 names are stored, new class names are no longer logged at all.
        if (LOGGED_DISALLOWED_CLASSES.size() < MAX_LOGGED_DISALLOWED_CLASSES
                && LOGGED_DISALLOWED_CLASSES.add(className)) {
            // attacker-controlled names are sanitized before they reach the log
            CFLogs.SECURITY_LOG.warn(RB.getString(SessionSerializer.class,
                    "SessionSerializer.valueNotAllowed",
                    SerializationFilterManager.sanitizeForLog(String.valueOf(key)),
                    SerializationFilterManager.sanitizeForLog(appName),
                    SerializationFilterManager.sanitizeForLog(className)));
        }
    }

    /**
     * Get the SessionScope object from session blob in byte[] form
     *
     * @param serializedObject the session blob
     * @return SessionScope
     * @throws IOException also for runtime errors while reading, rethrown as
     *                     {@link java.io.InvalidObjectException}
     */
    public static Object deSerialize(byte[] serializedObject) throws IOException {
        // A new filter per call because it keeps per-stream state and its array budget depends on
        // this blob's length.
        SessionDeserializationFilter filter =
                new SessionDeserializationFilter(serializedObject.length);
        // fail fast before any stream work; serialize has the matching write-side check
        if (serializedObject.length > filter.maxBytes()) {
            String msg = RB.getString(SessionSerializer.class, "SessionSerializer.tooLarge",
                    serializedObject.length, filter.maxBytes(),
                    SessionDeserializationFilter.LIMITS_PROPERTY);
            CFLogs.SECURITY_LOG.error(msg);
            throw new InvalidObjectException(msg);
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new ByteArrayInputStream(serializedObject));
            filter.applyTo(in);
            Object result = in.readObject();
            filter.verifyConsulted(result);
            // A rejection recorded while reading fails the whole read even when readObject
            // returned normally.
            if (filter.rejectionCount() > 0) {
                throw new InvalidClassException(filter.firstRejection(),
                        "session data rejected by filter");
            }
            // the root must be a session scope
            if (result != null && !(result instanceof SessionScope)) {
                throw new InvalidClassException(
                        SessionDeserializationFilter.sanitizeForLog(result.getClass().getName()),
                        "session data root is not a session scope");
            }
            return result;
        } catch (InvalidClassException e) {
            // a rejection may also surface as an InvalidClassException thrown by the
            // stream itself; log it as a rejection
            logRejected(filter, e);
            throw e;
        } catch (IOException e) {
            // A stream error after a recorded rejection is reported as an InvalidClassException
            // carrying the original error as its cause.
            if (filter.rejectionCount() > 0) {
                logRejected(filter, e);
                InvalidClassException ice = new InvalidClassException(
                        filter.firstRejection(), "session data rejected by filter");
                ice.initCause(e);
                throw ice;
            }
            // no rejection recorded: the blob is unreadable
            CFLogs.SECURITY_LOG.warn(RB.getString(SessionSerializer.class,
                    "SessionSerializer.unreadable",
                    filter.rejectionCount(), SessionDeserializationFilter.sanitizeForLog(e.toString())));
            throw e;
        } catch (ClassNotFoundException e) {
            // not a rejection: rethrow as an IOException with the cause preserved
            String text = SessionDeserializationFilter.sanitizeForLog(e.getMessage());
            CFLogs.SECURITY_LOG.warn(RB.getString(SessionSerializer.class,
                    "SessionSerializer.classNotFound", text));
            // Converted so the method throws only IOException subtypes.
            InvalidClassException ice = new InvalidClassException(text,
                    "unknown class in session data");
            ice.initCause(e);
            throw ice;
        } catch (RuntimeException e) {
            // thrown by classes while reading; rethrow as InvalidObjectException
            // (an IOException) so callers can handle it
            String msg = RB.getString(SessionSerializer.class,
                    "SessionSerializer.unexpectedError",
                    SessionDeserializationFilter.sanitizeForLog(e.toString()));
            CFLogs.SECURITY_LOG.error(msg);
            InvalidObjectException ioe = new InvalidObjectException(msg);
            ioe.initCause(e);
            throw ioe;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                    // nothing to release
                }
            }
        }
    }

    /**
     * Prefers the filter's first recorded rejection and falls back to the exception text; both are
     * sanitized before logging.
     */
    private static void logRejected(SessionDeserializationFilter filter, IOException e) {
        CFLogs.SECURITY_LOG.error(RB.getString(SessionSerializer.class,
                "SessionSerializer.rejected", filter.rejectionCount(),
                SessionDeserializationFilter.sanitizeForLog(filter.firstRejection() != null ? filter.firstRejection()
                        : e.toString())));
    }
}
