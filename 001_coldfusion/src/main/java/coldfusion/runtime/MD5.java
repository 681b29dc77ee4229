/*
 * Hashes a string's UTF-8 bytes with MD5. getStringDigest computes the digest on its first call,
 * caches it in digest, and renders it through stringify.
 */
package coldfusion.runtime;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The MD5 digest of a string, as upper-case hex.
 */
public class MD5 {
    private final String text;
    private byte[] digest;

    public MD5(String text) {
        this.text = text;
    }

    /**
     * Stores the digest instead of returning it, and computes it again on each call.
     */
    public void getDigest() throws IOException {
        try {
            digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    public String getStringDigest() {
        if (digest == null) {
            try {
                getDigest();
            } catch (IOException e) {
                // getStringDigest declares no checked exception, so a missing MD5 algorithm
                // surfaces unchecked.
                throw new IllegalStateException(e);
            }
        }
        return stringify(digest);
    }

    public static String stringify(byte[] bytes) {
        // Each byte gives two digits, high nibble first. Masking with 0xF handles negative bytes,
        // so -1 gives "FF" and 10 gives "0A".
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            sb.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)))
              .append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
        return sb.toString();
    }
}
