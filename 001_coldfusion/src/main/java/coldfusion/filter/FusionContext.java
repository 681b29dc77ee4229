package coldfusion.filter;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import coldfusion.runtime.LocalScope;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.SecurityTable;
import coldfusion.tagext.io.cache.CacheConfig;

/**
 * The state of the request that the current thread serves.
 */
public class FusionContext {
    private static final ThreadLocal<FusionContext> current = new ThreadLocal<FusionContext>();

    public NeoPageContext pageContext;
    /** The built-in scopes of the request by name: URL, FORM, SESSION, CLIENT. */
    public Map hiddenScope = new HashMap();
    public int formCounter;
    public ServletRequest request;
    public ServletResponse response;
    public LocalScope formScope;
    public CacheConfig cacheConfig;

    private String applicationName;
    private SecurityTable secureTable;
    private boolean adminAPI;
    private boolean preserveNullValues;
    private boolean restServiceCall;
    private Object restCustomResponse;
    private boolean customRestResponse;

    public static FusionContext getCurrent() {
        return current.get();
    }

    /**
     * Makes {@code context} the current thread's context (null clears it) and returns the one
     * it replaces.
     */
    public static FusionContext setCurrent(FusionContext context) {
        FusionContext previous = current.get();
        if (context == null)
            current.remove();
        else
            current.set(context);
        return previous;
    }

    /**
     * Whether the current application keeps null values instead of treating them as undefined.
     */
    public static boolean isPreserveNullValues() {
        FusionContext fc = current.get();
        return fc != null && fc.preserveNullValues;
    }

    public void setPreserveNullValues(boolean preserveNullValues) {
        this.preserveNullValues = preserveNullValues;
    }

    public HttpServletRequest getRequest() {
        return (HttpServletRequest) request;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public boolean isAdminAPI() {
        return adminAPI;
    }

    public SecurityTable getSecureTable() {
        return secureTable;
    }

    public void setSecureTable(SecurityTable secureTable) {
        this.secureTable = secureTable;
    }

    public boolean isRestServiceCall() {
        return restServiceCall;
    }

    public void setRestServiceCall(boolean restServiceCall) {
        this.restServiceCall = restServiceCall;
    }

    /**
     * The response of a REST call: a function's result, or the Map a component set as its custom
     * response (status, headers, content).
     */
    public Object getRestCustomResponse() {
        return restCustomResponse;
    }

    public boolean isCustomRestResponse() {
        return customRestResponse;
    }

    /**
     * A function's plain result as the REST response.
     */
    public void setRestCustomResponse(Object response) {
        this.restCustomResponse = response;
        this.customRestResponse = false;
    }

    /**
     * A component's custom REST response: a Map with STATUS, HEADERS and CONTENT.
     */
    public void setCustomRestResponse(java.util.Map response) {
        this.restCustomResponse = response;
        this.customRestResponse = true;
    }
}
