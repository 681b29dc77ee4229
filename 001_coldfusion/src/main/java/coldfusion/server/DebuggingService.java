package coldfusion.server;

/**
 * The debugging settings of the server.
 */
public class DebuggingService extends ServiceBase {
    /**
     * Whether the developer profile is on (system property coldfusion.debugging.developer),
     * under which errors show their details.
     */
    public boolean isDeveloperEnabled() {
        return Boolean.getBoolean("coldfusion.debugging.developer");
    }
}
