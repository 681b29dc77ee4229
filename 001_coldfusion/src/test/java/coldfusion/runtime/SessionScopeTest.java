/*
 * Tests ApplicationSessionScope: binding, case-retried lookup, null handling under the current
 * FusionContext, expiry, and the per-key CSRF tokens. It also checks round trips through
 * SessionSerializer. A value that cannot be written is replaced by a
 * SessionScope.SerializationProblem, while a stream written without the scope's guard is refused
 * by the reader with InvalidClassException. Oversized input and a negative entry count are refused
 * too. Messages on the "coldfusion.security" logger are collected in LOGGED, which the tests clear
 * before each check that inspects them.
 */
package coldfusion.runtime;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.URL;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.*;

import org.junit.jupiter.api.Test;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.session.external.SessionSerializer;
import coldfusion.util.Key;
import coldfusion.util.RB;

class SessionScopeTest {

    /**
     * Logger names are global, so this handler also sees security messages from the code under
     * test.
     */
    static final Logger SECURITY = Logger.getLogger("coldfusion.security");
    /**
     * Copy-on-write, because log records may be published from threads other than the test's.
     */
    static final List<String> LOGGED = new CopyOnWriteArrayList<>();
    static {
        // Added in a static block, so the handler is attached once per class load and not once per
        // test.
        SECURITY.addHandler(new Handler() {
            public void publish(LogRecord r) { LOGGED.add(r.getMessage()); }
            public void flush() { }
            public void close() { }
        });
    }

    @Test
    void sessionBindsResolvesExpiresAndGuardsCsrfTokens() throws Exception {
        ApplicationSessionScope s = new ApplicationSessionScope("shop", "sid-1");
        s.bind("color", "red");
        s.bind("empty", null);
        assertEquals("red", s.get("color"));
        // "COLOR" is not stored as given; the lookup finds "color" by retrying in lower case.
        assertTrue(s.containsKey("COLOR"), "retried in lower case");
        assertFalse(s.containsKey("empty"), "a null value counts as absent");
        FusionContext fc = new FusionContext();
        // With preserve-null-values on the current context, a key bound to null counts as present.
        fc.setPreserveNullValues(true);
        FusionContext.setCurrent(fc);
        try {
            assertTrue(s.containsKey("empty"));
            assertTrue(s.containsKey(Key.getInstance("color")));
            assertFalse(s.containsKey("Empty2"));
        } finally {
            // Clears the thread's context so later tests do not inherit preserve-null behaviour.
            FusionContext.setCurrent(null);
        }
        s.unbind("color");
        assertNull(s.get("color"));

        assertFalse(s.expired());
        // An interval of 0 seconds plus a 5 ms sleep makes the last access older than the limit.
        s.SetMaxInactiveInterval(0);
        Thread.sleep(5);
        assertTrue(s.expired());
        // Raising the interval again makes the same session live, so expiry is worked out from the
        // current interval each time it is asked for.
        s.SetMaxInactiveInterval(1800);
        assertFalse(s.expired());
        assertEquals(1800, s.getMaxInactiveInterval());

        String token = s.generateCSRFToken("form", false);
        assertEquals(40, token.length());
        // With forceNew false, the stored token for "form" is returned and no new one is made.
        assertEquals(token, s.generateCSRFToken("form", false));
        assertTrue(s.verifyCSRFToken(token, "form"));
        assertTrue(s.verifyCSRFToken(token + "tail", "form"), "only the first 40 characters count");
        assertFalse(s.verifyCSRFToken(token.substring(0, 39), "form"));
        assertFalse(s.verifyCSRFToken(token, "other"));
        // Replaces every occurrence of the first character with 'A', or with 'B' if it already is
        // 'A', so the token changes at least at position 0.
        assertFalse(s.verifyCSRFToken(token.replace(token.charAt(0), token.charAt(0) == 'A' ? 'B' : 'A'), "form"));
        // With forceNew true a new token replaces the old one, so the earlier token stops
        // verifying.
        String fresh = s.generateCSRFToken("form", true);
        assertFalse(s.verifyCSRFToken(token, "form"));
        assertTrue(s.verifyCSRFToken(fresh, "form"));
        // CleanUp discards the stored tokens as well.
        s.CleanUp();
        assertFalse(s.verifyCSRFToken(fresh, "form"));
    }

    @Test
    void externalSessionBlobsRoundTripAndRefuseWhatIsNotAllowed() throws Exception {
        ApplicationSessionScope s = new ApplicationSessionScope("shop", "sid-2");
        s.bind("name", "alice");
        s.bind("cart", new ArrayList<>(List.of(1, 2L, "three")));
        s.bind("none", null);
        // A token under the empty key, to check that tokens survive the round trip along with the
        // values.
        String token = s.generateCSRFToken("", false);
        SessionScope back = (SessionScope) SessionSerializer.deSerialize(SessionSerializer.serialize(s));
        assertEquals("sid-2", back.getSessionId());
        assertEquals("shop", back.getAppName());
        // Compared as structs, so the null-valued "none" entry is checked along with the rest.
        assertEquals(s.cloneAsStruct(), back.cloneAsStruct());
        assertTrue(back.verifyCSRFToken(token, ""));
        assertNotNull(back.getLock());

        LOGGED.clear();
        // A URL is not on the allowed list: on write it becomes a SerializationProblem whose text
        // is the "SessionScope.NotAllowed" resource, and the log names both the key and the class.
        s.bind("home", new URL("http://localhost/"));
        back = (SessionScope) SessionSerializer.deSerialize(SessionSerializer.serialize(s));
        assertEquals("alice", back.get("name"));
        assertInstanceOf(SessionScope.SerializationProblem.class, back.get("home"));
        assertEquals(RB.getString(SessionScope.class, "SessionScope.NotAllowed"), back.get("home").toString());
        assertTrue(LOGGED.stream().anyMatch(m -> m.contains("home") && m.contains("java.net.URL")), LOGGED.toString());

        // a value that fails partway through its write is replaced; the entries after it stay
        ApplicationSessionScope mixed = new ApplicationSessionScope("shop", "sid-4");
        // `new Object()` is not Serializable, so writing "list" fails after "a" has been written.
        // Only that entry is replaced, and "name" after it still arrives.
        mixed.bind("list", new ArrayList<>(List.of("a", new Object())));
        mixed.bind("name", "alice");
        back = (SessionScope) SessionSerializer.deSerialize(SessionSerializer.serialize(mixed));
        assertInstanceOf(SessionScope.SerializationProblem.class, back.get("list"));
        assertEquals("alice", back.get("name"));

        // written without the guard, the refused class reaches the reader
        LOGGED.clear();
        // Written by a plain stream, the URL is not replaced, so the reader's filter meets it,
        // throws InvalidClassException and logs a "rejected" message.
        InvalidClassException e = assertThrows(InvalidClassException.class, () -> SessionSerializer.deSerialize(write(s, false)));
        assertTrue(e.getMessage().contains("java.net.URL"), e.getMessage());
        assertTrue(LOGGED.stream().anyMatch(m -> m.contains("rejected") && m.contains("java.net.URL")), LOGGED.toString());

        LOGGED.clear();
        // A plain HashMap at the top level is refused by the reader as well.
        e = assertThrows(InvalidClassException.class, () -> SessionSerializer.deSerialize(write(new HashMap<>(Map.of("a", "b")), false)));
        assertTrue(LOGGED.stream().anyMatch(m -> m.contains("java.util.HashMap")), LOGGED.toString());

        LOGGED.clear();
        // 32 MiB plus one byte, that is 33,554,433 bytes, goes past the size limit before any
        // object is read. The log then names the limits property.
        byte[] big = new byte[32 * 1024 * 1024 + 1];
        assertThrows(InvalidObjectException.class, () -> SessionSerializer.deSerialize(big));
        assertTrue(LOGGED.stream().anyMatch(m -> m.contains("coldfusion.session.deserialization.limits")), LOGGED.toString());
    }

    @Test
    void readObjectRefusesABadEntryCount() throws Exception {
        ApplicationSessionScope s = new ApplicationSessionScope("shop", "sid-3");
        s.bind("name", "alice");
        // With the entry count written as -1, the scope's readObject refuses the stream.
        assertThrows(InvalidObjectException.class, () -> SessionSerializer.deSerialize(write(s, true)));
    }

    /** The object as a plain stream writes it; with badCount its entry count is written as -1. */
    static byte[] write(Object o, boolean badCount) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // The anonymous subclass switches on object replacement only when `badCount` is true.
        try (ObjectOutputStream out = new ObjectOutputStream(bo) {
            { enableReplaceObject(badCount); }
            @Override
            protected Object replaceObject(Object obj) {
                // Every Integer object in the graph becomes -1, not only the count, so this is
                // suited to scopes whose values hold no Integers.
                return obj instanceof Integer ? Integer.valueOf(-1) : obj;
            }
        }) {
            out.writeObject(o);
        }
        return bo.toByteArray();
    }
}
