package coldfusion.runtime;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Makes and finds the session scope of an application for a request: one per application in
 * the container's HTTP session, with the server's own CFID/CFTOKEN session id and urltoken.
 */
public final class SessionTracker {
    private static final AtomicLong cfids = new AtomicLong();

    private SessionTracker() {
    }

    public static SessionScope getSessionScope(HttpServletRequest request, String appName) {
        HttpSession http = request.getSession(true);
        String attribute = "coldfusion.session." + appName;
        synchronized (http) {
            SessionScope scope = (SessionScope) http.getAttribute(attribute);
            if (scope == null || scope.expired()) {
                String cfid = String.valueOf(cfids.incrementAndGet());
                String cftoken = UUID.randomUUID().toString();
                scope = new ApplicationSessionScope(appName, appName + "_" + cfid + "_" + cftoken);
                scope.bind("cfid", cfid);
                scope.bind("cftoken", cftoken);
                scope.bind("sessionid", scope.getSessionId());
                scope.bind("urltoken", "CFID=" + cfid + "&CFTOKEN=" + cftoken);
                http.setAttribute(attribute, scope);
            }
            scope.setLastAccess();
            return scope;
        }
    }
}
