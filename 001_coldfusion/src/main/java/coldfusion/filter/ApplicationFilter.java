package coldfusion.filter;

import java.lang.reflect.Method;

/**
 * Runs a component call within its application: the request's application name is that of the
 * web application serving it when nothing has named one yet.
 */
public class ApplicationFilter extends FusionFilter {
    public ApplicationFilter(FusionFilter next, int requestType, Object resource, Method method, Object[] args) {
        super(next);
    }

    public void invoke(FusionContext context) throws Throwable {
        if (context.getApplicationName() == null && context.getRequest() != null
                && context.getRequest().getServletContext() != null)
            context.setApplicationName(context.getRequest().getServletContext().getServletContextName());
        next.invoke(context);
    }
}
