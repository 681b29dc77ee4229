package coldfusion.security;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.owasp.encoder.Encode;

import coldfusion.runtime.ApplicationException;
import coldfusion.util.RB;

/**
 * Output encoding for the server's tags and functions (through the OWASP encoder) and the
 * canonical form of input that may carry URL (%XX) or HTML entity encodings.
 */
public class ESAPIUtils {
    private static final Pattern ENTITY = Pattern.compile("&(?:#(\\d{1,7});?|#[xX]([0-9a-fA-F]{1,6});?|(amp|lt|gt|quot|apos|nbsp);)");

    /**
     * {@code input} encoded for an HTML attribute value; with {@code canonicalize} it is first
     * decoded to its canonical form.
     */
    public static String encodeForHTMLAttribute(String input, boolean canonicalize) {
        if (input == null)
            return null;
        return Encode.forHtmlAttribute(canonicalize ? canonicalize(input, false, false, false) : input);
    }

    /**
     * {@code input} encoded as one component of a URL (all but unreserved characters as %XX of
     * their UTF-8 bytes); with {@code canonicalize} it is first decoded to its canonical form.
     */
    public static String encodeForURL(String input, boolean canonicalize) {
        if (input == null)
            return null;
        return Encode.forUriComponent(canonicalize ? canonicalize(input, false, false, false) : input);
    }

    /**
     * {@code input} with its URL and HTML entity encodings decoded until none is left. Input
     * encoded more than once (multiple) or with both kinds (mixed) is refused when
     * {@code restrictMultiple} / {@code restrictMixed} say so: it throws with
     * {@code throwOnError}, else gives an empty string.
     */
    public static String canonicalize(String input, boolean restrictMultiple, boolean restrictMixed, boolean throwOnError) {
        if (input == null)
            return null;
        String s = input;
        int steps = 0;
        boolean percent = false, entity = false;
        while (true) {
            String d = decodePercent(s);
            if (!d.equals(s)) {
                percent = true;
            } else {
                d = decodeEntities(s);
                if (d.equals(s))
                    break;
                entity = true;
            }
            s = d;
            steps++;
        }
        String refused = restrictMultiple && steps > 1 ? "multiple" : restrictMixed && percent && entity ? "mixed" : null;
        if (refused == null)
            return s;
        if (throwOnError)
            throw new ApplicationException(RB.getString(ESAPIUtils.class, "EncodingRefused", refused));
        return "";
    }

    private static int hex(char c) {
        return Character.digit(c, 16);
    }

    private static String decodePercent(String s) {
        if (s.indexOf('%') < 0)
            return s;
        StringBuilder b = new StringBuilder(s.length());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
                bytes.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
                i += 2;
                continue;
            }
            if (bytes.size() > 0) {
                b.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                bytes.reset();
            }
            b.append(c);
        }
        if (bytes.size() > 0)
            b.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        return b.toString();
    }

    private static String decodeEntities(String s) {
        if (s.indexOf('&') < 0)
            return s;
        Matcher m = ENTITY.matcher(s);
        StringBuffer b = new StringBuffer();
        while (m.find()) {
            int cp;
            if (m.group(1) != null || m.group(2) != null)
                cp = m.group(1) != null ? Integer.parseInt(m.group(1)) : Integer.parseInt(m.group(2), 16);
            else
                cp = "amp".equals(m.group(3)) ? '&' : "lt".equals(m.group(3)) ? '<' : "gt".equals(m.group(3)) ? '>'
                        : "quot".equals(m.group(3)) ? '"' : "apos".equals(m.group(3)) ? '\'' : 0xA0;
            String ch = Character.isValidCodePoint(cp) ? new String(Character.toChars(cp)) : m.group();
            m.appendReplacement(b, Matcher.quoteReplacement(ch));
        }
        m.appendTail(b);
        return b.toString();
    }
}
