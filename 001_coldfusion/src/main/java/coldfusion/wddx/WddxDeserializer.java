/*
 * Reads a WDDX packet by feeding SAX events to a Handler that keeps a stack of open containers and
 * a stack of var names. Scalar elements gather their text between start and end, after which value
 * stores each finished value in the innermost container: under the current var name for a struct,
 * appended for an array, or as the result when no container is open. The first element must be
 * wddxPacket, and any element outside the supported set aborts the parse.
 */
package coldfusion.wddx;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import coldfusion.runtime.Struct;
import coldfusion.util.XmlUtils;

/**
 * Reads the value of a WDDX 1.0 packet with the secure SAX parser (no DOCTYPE, no external
 * entities). Structs come back as Struct, arrays as List, numbers as Double, date-times as Date.
 */
public class WddxDeserializer {
    /**
     * Groups 1 to 6 hold year, month, day, hour, minute and second, and a fraction is matched but
     * dropped; group 7 is the whole zone, 8 its sign, 9 its hours and 10 its optional minutes, and
     * Z fills group 7 alone.
     */
    private static final Pattern DATE_TIME = Pattern.compile(
            "(\\d{1,4})-(\\d{1,2})-(\\d{1,2})T(\\d{1,2}):(\\d{1,2}):(\\d{1,2})(?:\\.\\d*)?(Z|([+-])(\\d{1,2}):?(\\d{1,2})?)?");

    public WddxDeserializer() {
    }

    /**
     * @throws SAXException when the packet is not well-formed or holds something that is not WDDX
     */
    public Object deserialize(InputSource source) throws IOException, SAXException, ParserConfigurationException {
        Handler h = new Handler();
        // The parse drives the handler to the end before returning; the result is the last value
        // stored with no container open, or null if none was.
        XmlUtils.getSecureSAXFactory().newSAXParser().parse(source, h);
        return h.result;
    }

    private static final class Handler extends DefaultHandler {
        /**
         * containers holds the Struct and ArrayList values still open, innermost on top; names
         * holds the names of the enclosing var elements.
         */
        private final Deque<Object> containers = new ArrayDeque<Object>();
        private final Deque<String> names = new ArrayDeque<String>();
        /**
         * Non-null only inside a string, number or dateTime, so whitespace between other elements
         * is ignored by characters.
         */
        private StringBuilder text;
        private boolean root = true;
        private Object result;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            if (root) {
                if (!qName.equals("wddxPacket"))
                    throw new SAXException("Not a WDDX packet: the root element is " + qName + ".");
                root = false;
                return;
            }
            switch (qName) {
                case "header": case "comment": case "data":
                    break;
                case "var":
                    // The name is pushed at the start of var and popped at its end, so after a
                    // nested struct closes the outer var's name is on top again.
                    names.push(required(atts, "name", qName));
                    break;
                case "struct":
                    containers.push(new Struct());
                    break;
                case "array":
                    containers.push(new ArrayList<Object>());
                    break;
                case "string": case "number": case "dateTime":
                    text = new StringBuilder();
                    break;
                case "char":
                    if (text == null)
                        throw new SAXException("A char element outside a string.");
                    // The code is hexadecimal: code 0A gives 10, a newline.
                    text.append((char) Integer.parseInt(required(atts, "code", qName), 16));
                    break;
                case "boolean":
                    // Any value other than true, in any case and with whitespace trimmed, reads as
                    // false.
                    value(Boolean.valueOf(required(atts, "value", qName).trim().equalsIgnoreCase("true")));
                    break;
                case "null":
                    value(null);
                    break;
                default:
                    throw new SAXException("Unsupported WDDX element " + qName + ".");
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            switch (qName) {
                case "var":
                    names.pop();
                    break;
                case "struct": case "array":
                    // Popping before value makes the finished container go to its parent, or
                    // become the result when it was outermost.
                    value(containers.pop());
                    break;
                case "string":
                    // String text is kept untrimmed so its whitespace survives, unlike number and
                    // dateTime text.
                    value(text.toString());
                    text = null;
                    break;
                case "number":
                    try {
                        // Text such as " 3.5 " is trimmed and read as 3.5.
                        value(Double.valueOf(text.toString().trim()));
                    } catch (NumberFormatException e) {
                        throw new SAXException("Not a WDDX number: " + text + ".");
                    }
                    text = null;
                    break;
                case "dateTime":
                    value(dateTime(text.toString().trim()));
                    text = null;
                    break;
                default:
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if (text != null)
                text.append(ch, start, length);
        }

        @SuppressWarnings("unchecked")
        private void value(Object v) {
            Object parent = containers.peek();
            if (parent instanceof Struct)
                ((Struct) parent).put(names.peek(), v);
            else if (parent instanceof List)
                ((List<Object>) parent).add(v);
            else
                result = v;
        }

        private static String required(Attributes atts, String name, String element) throws SAXException {
            String v = atts.getValue(name);
            if (v == null)
                throw new SAXException("The WDDX element " + element + " has no " + name + " attribute.");
            return v;
        }

        /** An ISO 8601 date-time such as 1998-9-15T09:05:32+4:0; without a zone it is local time. */
        private static java.util.Date dateTime(String s) throws SAXException {
            Matcher m = DATE_TIME.matcher(s);
            if (!m.matches())
                throw new SAXException("Not a WDDX date-time: " + s + ".");
            Calendar c = Calendar.getInstance();
            // With +4:0 the offset is (4 × 60 + 0) × 60000 = 14400000 ms; Z gives offset 0, and no
            // zone leaves the default time zone.
            if (m.group(7) != null) {
                int offset = 0;
                if (m.group(8) != null) {
                    offset = (Integer.parseInt(m.group(9)) * 60 + (m.group(10) == null ? 0 : Integer.parseInt(m.group(10)))) * 60000;
                    if (m.group(8).equals("-"))
                        offset = -offset;
                }
                c.setTimeZone(new java.util.SimpleTimeZone(offset, "WDDX"));
            }
            // clear resets every field, milliseconds included, so the result is a whole second;
            // the time zone set above is kept.
            c.clear();
            // Calendar months start at 0, so month 9 becomes 8, September; the calendar is
            // lenient, so out-of-range fields roll over into the next unit.
            c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                    Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
            return c.getTime();
        }
    }
}
