package coldfusion.runtime;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

import coldfusion.filter.FusionContext;

/**
 * Finds the login identity of the current application: the one of the request (a request
 * attribute) or the one kept in the session (a session attribute), both named
 * {@code CFAUTHORIZATION_<application name>}.
 */
public class SecurityScopeTracker {
    private static final SecurityScopeTracker instance = new SecurityScopeTracker();

    private SecurityScopeTracker() {
    }

    public static SecurityScopeTracker getInstance() {
        return instance;
    }

    /**
     * The name the current application's login identity is kept under.
     */
    public static String attributeName() {
        FusionContext fc = FusionContext.getCurrent();
        String app = fc == null ? null : fc.getApplicationName();
        return "CFAUTHORIZATION_" + (app == null ? "" : app);
    }

    /**
     * The login identity of the request, or null.
     */
    public SecurityTable getSecurity(PageContext pageContext) {
        if (pageContext == null || pageContext.getRequest() == null)
            return null;
        Object table = pageContext.getRequest().getAttribute(attributeName());
        return table instanceof SecurityTable ? (SecurityTable) table : null;
    }

    /**
     * The login identity kept in the session, or null when there is none or no session.
     */
    public SecurityTable getSecurityTableFromSession(PageContext pageContext) {
        HttpSession session = pageContext == null ? null : pageContext.getSession();
        Object table = session == null ? null : session.getAttribute(attributeName());
        return table instanceof SecurityTable ? (SecurityTable) table : null;
    }
}
