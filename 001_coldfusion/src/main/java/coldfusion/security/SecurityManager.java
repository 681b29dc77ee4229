package coldfusion.security;

/**
 * The server's user security.
 */
public class SecurityManager {
    /**
     * The named user is not one of the server's authorized users.
     */
    public static class AuthorizedUserNotFound extends RuntimeException {
        public AuthorizedUserNotFound(String user) {
            super("User " + user + " is not an authorized user.");
        }
    }
}
