package coldfusion.rest.method.dispatch;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;

/**
 * The last link of a REST call's chain: invokes the resource method, verified, and leaves its
 * result in the context as the response, unless the function set a custom response itself.
 */
public class CFExecutionFilter extends FusionFilter {
    private final Object resource;
    private final Object[] params;
    private final InvocationHandler invoker;
    private final Method method;

    public CFExecutionFilter(Object resource, Object[] params, InvocationHandler invoker, Method method) {
        super(null);
        this.resource = resource;
        this.params = params;
        this.invoker = invoker;
        this.method = method;
    }

    public void invoke(FusionContext context) throws Throwable {
        Object result = RestClientVerification.invokeVerified(resource, method, invoker, params);
        if (!context.isCustomRestResponse())
            context.setRestCustomResponse(result);
    }
}
