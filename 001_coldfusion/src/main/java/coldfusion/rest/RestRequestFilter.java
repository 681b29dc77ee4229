package coldfusion.rest;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.ServletPageContext;
import coldfusion.runtime.SessionTracker;

/**
 * Opens the FusionContext of each REST request: the request's page context with its URL and
 * FORM scopes, the application's session scope, marked as a REST service call; it is closed
 * after the response. The application, started with the filter, is named by the init parameter
 * applicationName (default: the web application's name).
 */
public class RestRequestFilter implements Filter {
    private String applicationName;

    public void init(FilterConfig config) {
        applicationName = config.getInitParameter("applicationName");
        if (applicationName == null)
            applicationName = config.getServletContext().getServletContextName();
        if (applicationName == null)
            applicationName = "rest";
        ApplicationScopeTracker.putApplicationScope(
            new ApplicationScope(applicationName, config.getServletContext().getRealPath("/")));
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException {
        FusionContext context = new FusionContext();
        context.hiddenScope.put("SESSION", SessionTracker.getSessionScope((HttpServletRequest) request, applicationName));
        context.setApplicationName(applicationName);
        context.setRestServiceCall(true);
        new ServletPageContext(null, request, response).attach(context);
        FusionContext previous = FusionContext.setCurrent(context);
        try {
            chain.doFilter(request, response);
        } finally {
            FusionContext.setCurrent(previous);
        }
    }

    public void destroy() {
    }
}
