package coldfusion.security;

import java.security.SecureRandom;

/**
 * Security helpers.
 */
public class SecurityUtils {
    /** 20 bytes: their hex form is the 40 characters a CSRF token is compared on. */
    private static final int RANDOM_BYTES = 20;

    private static final SecureRandom random = new SecureRandom();

    private SecurityUtils() {
    }

    /**
     * Fresh cryptographically strong random bytes.
     */
    public static byte[] generateRandom() {
        byte[] bytes = new byte[RANDOM_BYTES];
        random.nextBytes(bytes);
        return bytes;
    }
}
