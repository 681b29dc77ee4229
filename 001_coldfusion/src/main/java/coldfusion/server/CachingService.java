/*
 * Does three separate jobs of the caching service, sharing nothing but constants. writeContent
 * sends a cached page's bytes with a matching Content-Length. getObjectSize walks an object graph
 * by reflection to estimate its memory. verifyMemcachedConnection opens a socket, sends
 * memcached's version command and reports the outcome as a message string instead of throwing.
 */
package coldfusion.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import coldfusion.tagext.io.cache.ehcache.EHcachePageInfo;

/**
 * The caching service: writes cached pages, sizes cached values and checks memcached servers.
 */
public class CachingService extends ServiceBase {
    private static final int MEMCACHED_PORT = 11211;
    private static final int TIMEOUT_MILLIS = 3000;
    /**
     * Caps the distinct objects counted in one estimate; past it, further objects add 0, so a huge
     * graph gives an undercount instead of a long walk.
     */
    private static final int MAX_SIZED_OBJECTS = 100000;

    /**
     * Writes the body of a cached page to the response.
     */
    public void writeContent(HttpServletRequest request, HttpServletResponse response, EHcachePageInfo pageInfo)
        throws IOException {
        byte[] body = pageInfo.getBody();
        response.setContentLength(body.length);
        OutputStream os = response.getOutputStream();
        os.write(body);
        os.flush();
    }

    /**
     * An estimate in bytes of the memory that {@code o} and what it references take, for values
     * that cannot be serialized to be measured.
     */
    public long getObjectSize(Object o) {
        // An identity set counts equal but distinct objects separately, and counts an object
        // reached twice, or through a cycle, once.
        return sizeOf(o, Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));
    }

    private static long sizeOf(Object o, Set<Object> seen) {
        // Null, an object already counted, and anything past the cap all add 0.
        if (o == null || seen.size() >= MAX_SIZED_OBJECTS || !seen.add(o))
            return 0;
        Class<?> c = o.getClass();
        if (c.isArray()) {
            int n = Array.getLength(o);
            if (c.getComponentType().isPrimitive())
                return 16 + (long) n * primitiveSize(c.getComponentType());
            // Reference arrays count 8 bytes per slot plus whatever each element reaches.
            long size = 16 + 8L * n;
            for (int i = 0; i < n; i++)
                size += sizeOf(Array.get(o, i), seen);
            return size;
        }
        long size = 16;
        // The walk climbs superclasses because getDeclaredFields gives one class's fields only.
        // Static fields are skipped because they are not part of the instance.
        for (; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()))
                    continue;
                if (f.getType().isPrimitive()) {
                    size += primitiveSize(f.getType());
                    continue;
                }
                // Each reference field counts 8 bytes whether or not its target can be read.
                size += 8;
                try {
                    // trySetAccessible gives false where module rules forbid access, and then only
                    // the 8-byte reference is counted.
                    if (f.trySetAccessible())
                        size += sizeOf(f.get(o), seen);
                } catch (IllegalAccessException | RuntimeException e) {
                    // an inaccessible field counts as its reference only
                }
            }
        }
        return size;
    }

    private static int primitiveSize(Class<?> type) {
        if (type == long.class || type == double.class)
            return 8;
        if (type == int.class || type == float.class)
            return 4;
        if (type == short.class || type == char.class)
            return 2;
        // Boolean and byte, the remaining primitives, count 1 byte.
        return 1;
    }

    /**
     * Asks the memcached server {@code server} (host:port, port 11211 by default) for its
     * version over memcached's text protocol and tells whether it answered.
     */
    public String verifyMemcachedConnection(String server) {
        String host = server.trim();
        int port = MEMCACHED_PORT;
        // "cache1:11212" gives host cache1 and port 11212; with no colon the port stays 11211.
        int colon = host.lastIndexOf(':');
        try {
            if (colon >= 0) {
                // A non-numeric port throws NumberFormatException, caught below. An out-of-range
                // port makes InetSocketAddress throw IllegalArgumentException, reported as a
                // connection failure.
                port = Integer.parseInt(host.substring(colon + 1).trim());
                host = host.substring(0, colon);
            }
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(host, port), TIMEOUT_MILLIS);
                // The read timeout stops readLine from blocking on a silent server; the
                // SocketTimeoutException it raises is an IOException.
                socket.setSoTimeout(TIMEOUT_MILLIS);
                socket.getOutputStream().write("version\r\n".getBytes(StandardCharsets.US_ASCII));
                socket.getOutputStream().flush();
                String reply = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
                if (reply != null && reply.startsWith("VERSION "))
                    return "Connected to the memcached server " + server + ", version " + reply.substring(8).trim() + ".";
                return "The server " + server + " did not answer as a memcached server.";
            }
        } catch (NumberFormatException e) {
            return "The memcached server " + server + " has no valid port.";
        } catch (IOException | IllegalArgumentException e) {
            return "Could not connect to the memcached server " + server + ": " + e.getMessage();
        }
    }
}
