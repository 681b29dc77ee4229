/*
 * Tests BoundedStreamFilter, which is installed on an ObjectInputStream with `applyTo`. During the
 * read it enforces depth, reference, array and byte budgets, a closed baseline of allowed classes,
 * and optional extra rules. It keeps a rejection count and the first rejection's text.
 * `verifyConsulted`, called after the read, refuses a result the filter never saw. Further tests
 * cover SerializationFilterManager: how a stream filter combines with a JVM-wide one, the closed
 * baseline pattern, and the cleaning of log text.
 */
package coldfusion.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class BoundedStreamFilterTest {

    /**
     * A Serializable class outside the closed baseline, so only the baseline can refuse it.
     */
    static class Gadget implements Serializable {
    }

    static byte[] bytes(Object o) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bo)) {
            out.writeObject(o);
        }
        return bo.toByteArray();
    }

    /** Reads {@code data} through {@code filter}; the object read, or the exception thrown. */
    static Object read(BoundedStreamFilter filter, byte[] data) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            filter.applyTo(in);
            Object o = in.readObject();
            filter.verifyConsulted(o);
            return o;
        } catch (InvalidClassException | ClassNotFoundException e) {
            return e;
        }
    }

    @Test
    void inputLengthFilterReadsPlainValuesAndRejectsDepthAndGadgets() throws IOException {
        List<Object> plain = new ArrayList<>(List.of(1, "two", 3L));
        byte[] data = bytes(plain);
        // Budgets derived from the exact length of the data being read.
        BoundedStreamFilter ok = BoundedStreamFilter.forInputLength(data.length);
        assertEquals(plain, read(ok, data));
        assertEquals(0, ok.rejectionCount());

        // About 600 nested one-element arrays, far deeper than the depth budget allows. The first
        // rejection is reported at depth 501.
        Object[] deep = new Object[1];
        for (int i = 0; i < 600; i++) {
            deep = new Object[] { deep };
        }
        data = bytes(deep);
        BoundedStreamFilter depth = BoundedStreamFilter.forInputLength(data.length);
        assertInstanceOf(InvalidClassException.class, read(depth, data));
        assertTrue(depth.ruleViolated());
        // the class is already known at that depth, so the callback carries only the counters
        assertTrue(depth.firstRejection().startsWith("depth=501, refs="), depth.firstRejection());
        assertEquals("Deserialization from blob was rejected 1 time(s); first rejection: " + depth.firstRejection(),
            depth.rejectionMessage("blob"));

        data = bytes(new Gadget());
        BoundedStreamFilter closed = BoundedStreamFilter.forInputLength(data.length);
        assertInstanceOf(InvalidClassException.class, read(closed, data));
        // The refusal came from the baseline, not from a budget, so `ruleViolated` stays false and
        // the rejection text is only the class name.
        assertFalse(closed.ruleViolated(), "refused by the closed baseline, not by a budget");
        assertEquals(Gadget.class.getName(), closed.firstRejection());
    }

    @Test
    void budgetsAndExtraRules() throws IOException {
        // references: eleven objects against a budget of five
        List<Integer> many = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            many.add(1000 + i);
        }
        BoundedStreamFilter refs = new BoundedStreamFilter(new BoundedStreamFilter.Bounds(Long.MAX_VALUE, 50, 5, 100, 1000), null, null);
        assertInstanceOf(InvalidClassException.class, read(refs, bytes(many)));
        assertTrue(refs.ruleViolated());

        // each int[100] is within maxarray, but the third one takes the stream past 1000 bytes
        Object[] arrays = { new int[100], new int[100], new int[100] };
        BoundedStreamFilter budget = new BoundedStreamFilter(new BoundedStreamFilter.Bounds(Long.MAX_VALUE, 50, 100, 100, 1000), null, null);
        assertInstanceOf(InvalidClassException.class, read(budget, bytes(arrays)));
        assertEquals("[I", budget.firstRejection());
        BoundedStreamFilter two = new BoundedStreamFilter(new BoundedStreamFilter.Bounds(Long.MAX_VALUE, 50, 100, 100, 1000), null, null);
        assertInstanceOf(Object[].class, read(two, bytes(new Object[] { new int[100], new int[100] })));

        // a REJECTED from the extra rules is a rule violation
        BoundedStreamFilter extra = new BoundedStreamFilter(BoundedStreamFilter.Bounds.forInputLength(0),
            info -> info.serialClass() == Integer.class ? "REJECTED" : "UNDECIDED", null);
        assertInstanceOf(InvalidClassException.class, read(extra, bytes(many)));
        assertTrue(extra.ruleViolated());
        assertEquals("java.lang.Integer", extra.firstRejection());
    }

    @Test
    void verifyConsultedCatchesAReadThatBypassedTheFilter() throws Exception {
        BoundedStreamFilter filter = BoundedStreamFilter.forInputLength(100);
        // Null and a String pass without the filter having been consulted.
        filter.verifyConsulted(null);
        filter.verifyConsulted("text");
        Object read;
        // Read without `applyTo`, so the filter never saw this ArrayList.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes(new ArrayList<>())))) {
            read = in.readObject();
        }
        InvalidClassException e = assertThrows(InvalidClassException.class, () -> filter.verifyConsulted(read));
        assertTrue(e.getMessage().endsWith("read java.util.ArrayList"), e.getMessage());
        // A bypass caught this way counts as a rejection and becomes the first rejection's
        // message.
        assertEquals(1, filter.rejectionCount());
        assertEquals(e.getMessage(), filter.firstRejection());
    }

    @Test
    void streamFilterMergesAndRejectsUndecided() {
        Object jvmWide = SerialFilterApi.createFilter("java.lang.Integer");
        Object undecided = SerialFilterApi.newFilter(info -> "UNDECIDED");
        // The stream filter comes first and the JVM-wide filter is second: an UNDECIDED answer
        // falls through to the JVM-wide pattern, which allows only Integer.
        Object merged = SerializationFilterManager.createStreamFilter(undecided, jvmWide);
        assertEquals("ALLOWED", SerialFilterApi.check(merged, SerialFilterApi.Info.ofClass(Integer.class)));
        // Long is not named by the JVM-wide pattern, and an answer still undecided after both
        // filters is REJECTED.
        assertEquals("REJECTED", SerialFilterApi.check(merged, SerialFilterApi.Info.ofClass(Long.class)));
        Object rejecting = SerialFilterApi.newFilter(info -> "REJECTED");
        // An explicit REJECTED from the stream filter wins over the JVM-wide allow.
        assertEquals("REJECTED", SerialFilterApi.check(
            SerializationFilterManager.createStreamFilter(rejecting, jvmWide), SerialFilterApi.Info.ofClass(Integer.class)));
        // without a JVM-wide filter the closed baseline decides
        Object closed = SerializationFilterManager.createStreamFilter(undecided, null);
        assertEquals("ALLOWED", SerialFilterApi.check(closed, SerialFilterApi.Info.ofClass(java.util.HashMap.class)));
        assertEquals("REJECTED", SerialFilterApi.check(closed, SerialFilterApi.Info.ofClass(Gadget.class)));
        // the gadget denies come before the user prefix, so the prefix cannot admit them
        String pattern = SerializationFilterManager.closedPattern("a.B;");
        // The pattern starts with a deny entry and the user prefix comes later, and the first
        // matching entry decides.
        assertTrue(pattern.startsWith("!org.hibernate.engine.spi.TypedValue;") && pattern.indexOf("a.B;") > 0, pattern);
        // A null stream filter is refused.
        assertThrows(NullPointerException.class, () -> SerializationFilterManager.createStreamFilter(null, jvmWide));

        // The newline is replaced with "_", so one message stays on one log line.
        assertEquals("a_b", SerializationFilterManager.sanitizeForLog("a\nb"));
        // Long values are cut, so 300 characters come back as 259.
        assertEquals(259, SerializationFilterManager.sanitizeForLog("x".repeat(300)).length());
    }
}
