/*
 * Serves one servlet request to the page runtime. initialize stores the request objects, clears
 * what an earlier request left, and rebuilds the URL, FORM and CGI scopes, so one object can be
 * initialized again after release. Attributes go to one of four stores chosen by the JSP scope
 * constant: a private map for the page, then the request, the session and the servlet context.
 * Output goes to a CFOutput, with a stack of tag bodies in front of it. getOut answers the top of
 * that stack, and release flushes the output before it drops the request, response, session and
 * scopes.
 */
package coldfusion.runtime;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.el.ELContext;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.el.ExpressionEvaluator;
import javax.servlet.jsp.el.VariableResolver;

import coldfusion.filter.FusionContext;
import coldfusion.filter.UrlScope;

/**
 * The page context of a servlet request. It builds the request's built-in scopes: URL (the query
 * string's parameters), FORM (the posted parameters, with FIELDNAMES) and CGI (SCRIPT_NAME,
 * PATH_INFO, QUERY_STRING); a repeated parameter's values are joined with commas. After
 * {@link #attach(FusionContext)}, other scopes (SESSION, CLIENT, ...) are put by name into the
 * FusionContext's hiddenScope, which is the same map.
 * <p>
 * {@link #findAttribute(String)} reads "scope.name" (url.returnFormat) from a built-in scope and
 * any other name from the page, request, session and application attributes, in that order.
 */
public class ServletPageContext extends NeoPageContext {
    /**
     * May be null; getServletConfig then answers null, and context() falls back to the request's
     * ServletContext.
     */
    private Servlet servlet;
    /**
     * What getPage answers; initialize sets it to the servlet, and setPage replaces it.
     */
    private Object page;
    private ServletRequest request;
    private ServletResponse response;
    /**
     * When null, handlePageException throws instead of forwarding.
     */
    private String errorPageURL;
    /**
     * Null for a non-HTTP request, or when needsSession was false and the request had no session
     * yet.
     */
    private HttpSession session;
    private CFOutput out;
    /** The bodies of the buffering tags in progress, innermost first. */
    private final java.util.ArrayDeque<BodyContent> bodies = new java.util.ArrayDeque<BodyContent>();
    /**
     * Page-scope attributes; they live only until the next initialize or release.
     */
    private final Map<String, Object> pageAttributes = new HashMap<String, Object>();
    /**
     * Holds URL, FORM and CGI; after attach it also holds the FusionContext's other scopes,
     * because both share this one map.
     */
    private final Struct builtinScopes = new Struct();
    /**
     * Kept apart from builtinScopes so attach can also hand it to FusionContext.formScope.
     */
    private LocalScope formScope;

    /**
     * A page context for {@code request}, with an 8 KB auto-flushed output buffer and no session
     * created. {@code servlet} may be null.
     */
    public ServletPageContext(Servlet servlet, ServletRequest request, ServletResponse response) {
        // With no error page, a page exception is rethrown as a ServletException; with
        // needsSession false, an existing session is used but none is created.
        initialize(servlet, request, response, null, false, JspWriter.DEFAULT_BUFFER, true);
    }

    @Override
    public void initialize(Servlet servlet, ServletRequest request, ServletResponse response, String errorPageURL,
            boolean needsSession, int bufferSize, boolean autoFlush) {
        this.servlet = servlet;
        this.page = servlet;
        this.request = request;
        this.response = response;
        this.errorPageURL = errorPageURL;
        // getSession(false) answers null when the client has no session yet.
        if (request instanceof HttpServletRequest)
            session = ((HttpServletRequest) request).getSession(needsSession);
        out = new CFOutput(response, bufferSize, autoFlush);
        // The object may be reused for another request, so each store is emptied before
        // buildScopes, which reads the new request.
        bodies.clear();
        pageAttributes.clear();
        builtinScopes.clear();
        buildScopes();
    }

    private void buildScopes() {
        String query = request instanceof HttpServletRequest ? ((HttpServletRequest) request).getQueryString() : null;
        Map<String, List<String>> urlValues = parseQuery(query);
        UrlScope url = new UrlScope();
        // A repeated parameter is joined: "?a=1&a=2" gives URL a = "1,2".
        for (Map.Entry<String, List<String>> e : urlValues.entrySet())
            url.put(e.getKey(), String.join(",", e.getValue()));

        // The servlet API gives a parameter's query string values before its posted ones.
        formScope = new LocalScope();
        List<String> fieldNames = new ArrayList<String>();
        // Trace: query "a=1", posted a=2; the map gives a = ["1","2"], skip is 1, so FORM a = "2".
        // A parameter that comes only from the query has all.length == skip and stays out of FORM
        // and FIELDNAMES.
        for (Map.Entry<String, String[]> e : request.getParameterMap().entrySet()) {
            List<String> inQuery = urlValues.get(e.getKey());
            int skip = inQuery == null ? 0 : inQuery.size();
            String[] all = e.getValue();
            if (all.length > skip) {
                List<String> posted = new ArrayList<String>();
                for (int i = skip; i < all.length; i++)
                    posted.add(all[i]);
                formScope.put(e.getKey(), String.join(",", posted));
                // FIELDNAMES lists the names in the parameter map's iteration order.
                fieldNames.add(e.getKey());
            }
        }
        // A request with no posted fields gets no FIELDNAMES key.
        if (!fieldNames.isEmpty())
            formScope.put("FIELDNAMES", String.join(",", fieldNames));

        LocalScope cgi = new LocalScope();
        if (request instanceof HttpServletRequest) {
            HttpServletRequest hr = (HttpServletRequest) request;
            // For example "/app" + "/index.cfm" gives "/app/index.cfm".
            cgi.put("SCRIPT_NAME", hr.getContextPath() + hr.getServletPath());
            cgi.put("PATH_INFO", hr.getPathInfo() == null ? "" : hr.getPathInfo());
        }
        // The raw, undecoded query; it is "" when there is none, and it is set for non-HTTP
        // requests too.
        cgi.put("QUERY_STRING", query == null ? "" : query);

        builtinScopes.put("URL", url);
        builtinScopes.put("FORM", formScope);
        builtinScopes.put("CGI", cgi);
    }

    private static Map<String, List<String>> parseQuery(String query) {
        // Insertion order keeps each name's first appearance, which becomes the key order of the
        // URL scope.
        Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();
        if (query == null)
            return values;
        // "a&b=" gives a = [""] and b = [""]; "=x" and the empty pieces of "&&" have empty names
        // and are skipped.
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            // The name is decoded before the empty check, so a name that decodes to "" is dropped
            // too.
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            if (name.isEmpty())
                continue;
            values.computeIfAbsent(name, k -> new ArrayList<String>()).add(eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return values;
    }

    private static String decode(String s) {
        try {
            // '+' becomes a space and %XX escapes are decoded; a malformed escape such as "%G1"
            // throws IllegalArgumentException, and the raw text is kept instead.
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /**
     * Makes this the page context of {@code context}: its request, response, page context, FORM
     * scope and built-in scopes (the scopes it already held are kept, and scopes put in either
     * afterwards are seen by both).
     */
    public void attach(FusionContext context) {
        context.pageContext = this;
        context.request = request;
        context.response = response;
        context.formScope = formScope;
        // putAll runs after URL, FORM and CGI are in the map, so the context's entries with the
        // same names replace them. The identity check stops a second attach from copying the map
        // into itself.
        if (context.hiddenScope != null && context.hiddenScope != builtinScopes)
            builtinScopes.putAll(context.hiddenScope);
        context.hiddenScope = builtinScopes;
    }

    @Override
    public Object SymTab_findBuiltinScope(String name) {
        // Answers null for a name no scope was put under.
        return builtinScopes.get(name);
    }

    /**
     * Sets what {@link #getPage()} answers, such as the running CFPage (by default the servlet).
     */
    public void setPage(Object page) {
        this.page = page;
    }

    @Override
    public Object findAttribute(String name) {
        // Only the first dot splits, so "form.a.b" reads key "a.b" from FORM. A leading dot (dot
        // == 0), or a prefix that is not a Scope, falls through to the attribute lookup with the
        // whole name.
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object scope = SymTab_findBuiltinScope(name.substring(0, dot));
            if (scope instanceof Scope)
                return ((Scope) scope).get(name.substring(dot + 1));
        }
        // Page comes first, so a page attribute hides a request attribute with the same name.
        for (int scope : new int[] { PAGE_SCOPE, REQUEST_SCOPE, SESSION_SCOPE, APPLICATION_SCOPE }) {
            Object value = getAttribute(name, scope);
            if (value != null)
                return value;
        }
        return null;
    }

    @Override
    public void setAttribute(String name, Object value) {
        setAttribute(name, value, PAGE_SCOPE);
    }

    @Override
    public void setAttribute(String name, Object value, int scope) {
        if (name == null)
            throw new NullPointerException("name");
        // A null value removes the attribute rather than storing null.
        if (value == null) {
            removeAttribute(name, scope);
            return;
        }
        switch (scope) {
            case PAGE_SCOPE: pageAttributes.put(name, value); break;
            case REQUEST_SCOPE: request.setAttribute(name, value); break;
            case SESSION_SCOPE:
                // Setting a session attribute without a session fails; reading one answers null
                // instead.
                if (session == null)
                    throw new IllegalStateException("The page has no session.");
                session.setAttribute(name, value);
                break;
            case APPLICATION_SCOPE: context().setAttribute(name, value); break;
            default: throw new IllegalArgumentException("Unknown scope " + scope);
        }
    }

    @Override
    public Object getAttribute(String name) {
        return getAttribute(name, PAGE_SCOPE);
    }

    @Override
    public Object getAttribute(String name, int scope) {
        if (name == null)
            throw new NullPointerException("name");
        switch (scope) {
            case PAGE_SCOPE: return pageAttributes.get(name);
            case REQUEST_SCOPE: return request.getAttribute(name);
            case SESSION_SCOPE: return session == null ? null : session.getAttribute(name);
            // An application lookup with no servlet context answers null.
            case APPLICATION_SCOPE: return context() == null ? null : context().getAttribute(name);
            default: throw new IllegalArgumentException("Unknown scope " + scope);
        }
    }

    @Override
    public void removeAttribute(String name) {
        // Removes the name from all four stores; session and application are skipped when absent.
        for (int scope : new int[] { PAGE_SCOPE, REQUEST_SCOPE, SESSION_SCOPE, APPLICATION_SCOPE })
            removeAttribute(name, scope);
    }

    @Override
    public void removeAttribute(String name, int scope) {
        switch (scope) {
            case PAGE_SCOPE: pageAttributes.remove(name); break;
            case REQUEST_SCOPE: request.removeAttribute(name); break;
            case SESSION_SCOPE: if (session != null) session.removeAttribute(name); break;
            case APPLICATION_SCOPE: if (context() != null) context().removeAttribute(name); break;
            default: throw new IllegalArgumentException("Unknown scope " + scope);
        }
    }

    @Override
    public int getAttributesScope(String name) {
        for (int scope : new int[] { PAGE_SCOPE, REQUEST_SCOPE, SESSION_SCOPE, APPLICATION_SCOPE })
            if (getAttribute(name, scope) != null)
                return scope;
        // 0 means the name is in no scope, since every JSP scope constant is above 0.
        return 0;
    }

    @Override
    public Enumeration<String> getAttributeNamesInScope(int scope) {
        switch (scope) {
            // The enumeration walks a copy of the keys, so later changes to pageAttributes do not
            // affect it.
            case PAGE_SCOPE: return Collections.enumeration(new ArrayList<String>(pageAttributes.keySet()));
            case REQUEST_SCOPE: return request.getAttributeNames();
            case SESSION_SCOPE:
                if (session == null)
                    throw new IllegalStateException("The page has no session.");
                return session.getAttributeNames();
            case APPLICATION_SCOPE:
                return context() == null ? Collections.<String>emptyEnumeration() : context().getAttributeNames();
            default: throw new IllegalArgumentException("Unknown scope " + scope);
        }
    }

    @Override
    public JspWriter getOut() {
        // The head of the deque is the innermost body, because pushBody pushes onto the head.
        return bodies.isEmpty() ? out : bodies.peek();
    }

    /**
     * Starts the body of a tag that buffers it: the page writes into the returned body (now
     * {@link #getOut()}) until {@link #popBody()}.
     */
    @Override
    public BodyContent pushBody() {
        // The new body encloses the current writer, so nested bodies stack on one another.
        BodyContent body = new BufferedBodyContent(getOut());
        bodies.push(body);
        return body;
    }

    @Override
    public JspWriter popBody() {
        // poll answers null on an empty deque, so an extra popBody does nothing and returns the
        // page output.
        bodies.poll();
        return getOut();
    }

    @Override
    public HttpSession getSession() {
        return session;
    }

    @Override
    public Object getPage() {
        return page;
    }

    @Override
    public ServletRequest getRequest() {
        return request;
    }

    @Override
    public ServletResponse getResponse() {
        return response;
    }

    @Override
    public Exception getException() {
        // handlePageException stores the Throwable here; an Error or another non-Exception
        // Throwable gives null.
        Object t = request.getAttribute(EXCEPTION);
        return t instanceof Exception ? (Exception) t : null;
    }

    @Override
    public ServletConfig getServletConfig() {
        return servlet == null ? null : servlet.getServletConfig();
    }

    @Override
    public ServletContext getServletContext() {
        return context();
    }

    private ServletContext context() {
        ServletConfig config = getServletConfig();
        // Without a servlet config, this uses the request's own ServletContext.
        return config != null ? config.getServletContext() : request.getServletContext();
    }

    @Override
    public void forward(String relativeUrlPath) throws ServletException, IOException {
        // Page output still buffered is discarded, so only the forward target writes the response.
        out.clearBuffer();
        request.getRequestDispatcher(relativeUrlPath).forward(request, response);
    }

    @Override
    public void include(String relativeUrlPath) throws ServletException, IOException {
        include(relativeUrlPath, true);
    }

    @Override
    public void include(String relativeUrlPath, boolean flush) throws ServletException, IOException {
        // Either way the page's buffered output is written before the included resource writes, so
        // the output keeps its order.
        if (flush)
            out.flush();
        else
            out.flushToResponse();
        request.getRequestDispatcher(relativeUrlPath).include(request, response);
    }

    @Override
    public void handlePageException(Exception e) throws ServletException, IOException {
        handlePageException((Throwable) e);
    }

    /**
     * Forwards to the error page with the exception in the request, or throws it as a
     * ServletException when the page has no error page.
     */
    @Override
    public void handlePageException(Throwable t) throws ServletException, IOException {
        // Both attributes are set before the decision, so the error page, or the container
        // handling the thrown exception, can read them.
        request.setAttribute(EXCEPTION, t);
        request.setAttribute("javax.servlet.error.exception", t);
        if (errorPageURL == null)
            throw t instanceof ServletException ? (ServletException) t : new ServletException(t);
        forward(errorPageURL);
    }

    /**
     * Writes the buffered output to the response and lets go of the request.
     */
    @Override
    public void release() {
        try {
            if (out != null)
                out.flushToResponse();
        } catch (IOException e) {
            // the client is gone; nothing is left to write to
        }
        // errorPageURL is not cleared here; the next initialize overwrites it.
        servlet = null;
        page = null;
        request = null;
        response = null;
        session = null;
        out = null;
        pageAttributes.clear();
        builtinScopes.clear();
        formScope = null;
        bodies.clear();
    }

    /** This server evaluates no JSP expressions. */
    @Override
    public ExpressionEvaluator getExpressionEvaluator() {
        return null;
    }

    /** This server evaluates no JSP expressions. */
    @Override
    public VariableResolver getVariableResolver() {
        return null;
    }

    /** This server evaluates no JSP expressions. */
    @Override
    public ELContext getELContext() {
        return null;
    }
}
