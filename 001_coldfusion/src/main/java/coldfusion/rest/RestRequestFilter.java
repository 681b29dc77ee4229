package coldfusion.rest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import coldfusion.filter.FusionContext;
import coldfusion.filter.UrlScope;
import coldfusion.runtime.LocalScope;
import coldfusion.runtime.SessionTracker;

/**
 * Opens the FusionContext of each REST request: its URL and FORM scopes from the request, the
 * application's session scope, marked as a REST service call; it is closed after the response.
 * The application is named by the init parameter applicationName (default: the web
 * application's name).
 */
public class RestRequestFilter implements Filter
{
    private String applicationName;

    public void init(FilterConfig config)
    {
        applicationName = config.getInitParameter("applicationName");
        if (applicationName == null)
            applicationName = config.getServletContext().getServletContextName();
        if (applicationName == null)
            applicationName = "rest";
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException
    {
        HttpServletRequest http = (HttpServletRequest) request;
        FusionContext context = new FusionContext();
        context.request = request;
        context.response = response;
        context.setApplicationName(applicationName);
        context.setRestServiceCall(true);
        UrlScope url = new UrlScope();
        String query = http.getQueryString();
        if (query != null)
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    url.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        LocalScope form = new LocalScope();
        String type = request.getContentType();
        if (type != null && type.startsWith("application/x-www-form-urlencoded"))
            for (Map.Entry<String, String[]> e : request.getParameterMap().entrySet())
                if (!url.containsKey(e.getKey()))
                    form.put(e.getKey(), String.join(",", e.getValue()));
        context.formScope = form;
        context.hiddenScope.put("URL", url);
        context.hiddenScope.put("FORM", form);
        context.hiddenScope.put("SESSION", SessionTracker.getSessionScope(http, applicationName));
        FusionContext previous = FusionContext.setCurrent(context);
        try {
            chain.doFilter(request, response);
        } finally {
            FusionContext.setCurrent(previous);
        }
    }

    private static String decode(String s) throws UnsupportedEncodingException
    {
        return URLDecoder.decode(s, "UTF-8");
    }

    public void destroy()
    {
    }
}
