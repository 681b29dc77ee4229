/*
 * Turns a Java value into a WDDX packet written as UTF-8 to a stream. serialize writes the packet
 * wrapper and hands the value to write, which picks an element by the value's runtime type and
 * recurses into map values, collection elements and array slots. Map keys and fallback strings go
 * through text, which escapes markup and renders control characters. The writer is flushed but not
 * closed, so the caller keeps the stream open and owns it.
 */
package coldfusion.wddx;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import coldfusion.runtime.CFBoolean;
import coldfusion.runtime.Cast;

/**
 * Writes a value as a WDDX 1.0 packet in UTF-8: null, strings, numbers, booleans, date-times,
 * arrays (lists and Java arrays) and structs (maps). Other values are written as their string.
 */
public class WddxSerializer {
    public WddxSerializer() {
    }

    public void serialize(Object value, OutputStream out) throws IOException {
        Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        w.write("<wddxPacket version='1.0'><header/><data>");
        write(value, w);
        w.write("</data></wddxPacket>");
        w.flush();
    }

    private void write(Object o, Writer w) throws IOException {
        // Branches are tested in order, so a value that is both a Map and a Collection becomes a
        // struct, and only values matching no earlier branch fall through to the string case.
        if (o == null) {
            w.write("<null/>");
        } else if (o instanceof Boolean || o instanceof CFBoolean) {
            w.write("<boolean value='" + o + "'/>");
        } else if (o instanceof Number) {
            w.write("<number>" + Cast._String(o) + "</number>");
        } else if (o instanceof Date) {
            // A new SimpleDateFormat is made per date because that class is not thread-safe.
            // Fields are not zero-padded, and the zone is an ISO offset such as +01:00 or Z.
            w.write("<dateTime>" + new SimpleDateFormat("yyyy-M-d'T'H:m:sXXX").format((Date) o) + "</dateTime>");
        } else if (o instanceof Map) {
            w.write("<struct>");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                w.write("<var name='");
                // Keys are escaped in attribute mode, so a tab in a key becomes a numeric
                // character reference rather than a char element, which could not sit inside an
                // attribute value.
                text(String.valueOf(e.getKey()), w, true);
                w.write("'>");
                write(e.getValue(), w);
                w.write("</var>");
            }
            w.write("</struct>");
        } else if (o instanceof Collection) {
            w.write("<array length='" + ((Collection<?>) o).size() + "'>");
            for (Object e : (Collection<?>) o)
                write(e, w);
            w.write("</array>");
        } else if (o.getClass().isArray()) {
            // Array.getLength and Array.get also cover primitive arrays, boxing each element so
            // that it reaches the Number or Boolean branch.
            int n = Array.getLength(o);
            w.write("<array length='" + n + "'>");
            for (int i = 0; i < n; i++)
                write(Array.get(o, i), w);
            w.write("</array>");
        } else {
            w.write("<string>");
            text(o.toString(), w, false);
            w.write("</string>");
        }
    }

    /**
     * Escapes markup characters; control characters become char elements, or character references
     * inside an attribute.
     */
    private static void text(String s, Writer w, boolean attribute) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': w.write("&amp;"); break;
                case '<': w.write("&lt;"); break;
                case '>': w.write("&gt;"); break;
                case '\'': w.write("&apos;"); break;
                case '"': w.write("&quot;"); break;
                default:
                    // Characters below 0x20, tab and newline included, are never written raw. For
                    // example, a newline (0x0a) becomes <char code='0a'/> in a string and &#x0a;
                    // in an attribute.
                    if (c < 0x20)
                        w.write(String.format(attribute ? "&#x%02x;" : "<char code='%02x'/>", (int) c));
                    else
                        w.write(c);
            }
        }
    }
}
