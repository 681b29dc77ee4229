package coldfusion.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Sets the JVM-wide filter, which a JVM can do once: surefire runs this class in its own JVM. */
class SerializationFilterManagerTest {

    static class Listed implements Serializable {
    }

    static class Unlisted implements Serializable {
    }

    interface Hidden {
    }

    static final Logger SERVER_LOG = Logger.getLogger("coldfusion.server");

    static Object roundTrip(Object o) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bo)) {
            out.writeObject(o);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bo.toByteArray()))) {
            return in.readObject();
        }
    }

    static boolean sessionAllows(Class<?> c) {
        return SerializationFilterManager.isSessionClassAllowed(c);
    }

    @Test
    void loadSetsAndInstallsTheJvmWideFilter(@TempDir Path home) throws Exception {
        // the value the JVM started with: the filter config reads it when it first loads
        System.setProperty("jdk.serialFilter", "java.awt.Point");
        Files.createDirectories(home.resolve("lib"));
        Files.writeString(home.resolve("lib/serialfilter.txt"), Listed.class.getName() + ";java.net.URL\n");
        List<LogRecord> logged = new ArrayList<>();
        SERVER_LOG.addHandler(new Handler() {
            public void publish(LogRecord r) { logged.add(r); }
            public void flush() { }
            public void close() { }
        });

        SerializationFilterManager.loadJavaSerializationFilter(home.toString());

        String pattern = System.getProperty("jdk.serialFilter");
        assertTrue(pattern.startsWith("java.awt.Point;" + Listed.class.getName()
            + ";java.net.URL;coldfusion.cloud.gcp.model.PubSubMessageWrapper;"), pattern);
        assertTrue(pattern.endsWith("org.eclipse.jetty.server.session.**;!*;"), pattern);
        assertTrue(Proxy.isProxyClass(SerialFilterApi.getSerialFilter().getClass()), "installed with rejection logging");

        // plain streams now go through it
        assertInstanceOf(Listed.class, roundTrip(new Listed()));
        assertInstanceOf(java.awt.Point.class, roundTrip(new java.awt.Point(1, 2)));
        assertThrows(InvalidClassException.class, () -> roundTrip(new Unlisted()));
        assertTrue(logged.stream().anyMatch(r -> ("Deserialization of class " + Unlisted.class.getName()
            + " was rejected by the serialization filter.").equals(r.getMessage())
            && r.getThrown() instanceof DeserializationException), "rejection logged");

        // the closed and session filters are rebuilt with the user prefix
        assertEquals("ALLOWED", SerialFilterApi.check(SerializationFilterManager.closedBaselineFilter(),
            SerialFilterApi.Info.ofClass(Listed.class)));
        assertEquals("REJECTED", SerialFilterApi.check(SerializationFilterManager.closedBaselineFilter(),
            SerialFilterApi.Info.ofClass(Unlisted.class)));
        assertTrue(sessionAllows(Listed.class));
        assertFalse(sessionAllows(Unlisted.class));
        assertTrue(sessionAllows(java.awt.Point.class), "the original value is part of the user prefix");
        // a default grant of the closed filter is not a session grant
        Class<?> defaultOnly = coldfusion.security.SecurityManager.class;
        assertEquals("ALLOWED", SerialFilterApi.check(SerializationFilterManager.closedBaselineFilter(),
            SerialFilterApi.Info.ofClass(defaultOnly)));
        assertFalse(sessionAllows(defaultOnly));
        // the session denies come before the user prefix and the java.net.** grant
        assertFalse(sessionAllows(java.net.URL.class));
        assertTrue(sessionAllows(java.net.URI.class));
        // a proxy class is allowed only when all of its interfaces are
        ClassLoader cl = getClass().getClassLoader();
        assertTrue(sessionAllows(Proxy.getProxyClass(cl, Runnable.class)));
        assertFalse(sessionAllows(Proxy.getProxyClass(cl, Runnable.class, Hidden.class)));
        assertEquals("REJECTED", SerialFilterApi.check(SerializationFilterManager.sessionAllowlistFilter(),
            SerialFilterApi.Info.ofClass(java.net.URL.class)));

        // a later load starts again from the original value instead of growing the pattern
        SerializationFilterManager.loadJavaSerializationFilter(home.toString());
        assertEquals(pattern, System.getProperty("jdk.serialFilter"));

        // on a JVM started without jdk.serialFilter, a reload installs the new pattern too
        System.setProperty(SerializationFilterManager.ORIGINAL_VALUE_PROPERTY_PREFIX + "jdk.serialFilter", "");
        Files.writeString(home.resolve("lib/serialfilter.txt"), "java.net.URL");
        SerializationFilterManager.loadJavaSerializationFilter(home.toString());
        assertThrows(InvalidClassException.class, () -> roundTrip(new Listed()));
    }
}
