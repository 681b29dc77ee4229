package coldfusion.runtime;

/**
 * The session scope the server keeps for one session of an application; its id is the
 * server's own session id, not the container's.
 */
public class ApplicationSessionScope extends SessionScope {
    private static final long serialVersionUID = 1L;

    private final String sessionId;

    public ApplicationSessionScope(String appName, String sessionId) {
        super(appName);
        this.sessionId = sessionId;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Ends the session: its variables and CSRF tokens are dropped.
     */
    @Override
    public void CleanUp() {
        mTable.clear();
        clearCSRFMap();
    }

    @Override
    public boolean IsJ2eeSession() {
        return false;
    }
}
