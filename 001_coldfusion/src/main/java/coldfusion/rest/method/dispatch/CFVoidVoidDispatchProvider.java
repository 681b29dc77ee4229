package coldfusion.rest.method.dispatch;

import coldfusion.filter.ApplicationFilter;
import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;
import coldfusion.filter.MonitoringFilter;
import coldfusion.filter.RequestMonitorFilter;
import coldfusion.rest.utils.CFResponseBuilder;
import coldfusion.xml.rpc.CFComponentSkeleton;

import java.lang.reflect.InvocationHandler;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.internal.inject.ConfiguredValidator;
import org.glassfish.jersey.server.model.Invocable;
import org.glassfish.jersey.server.spi.internal.ParameterValueHelper;
import org.glassfish.jersey.server.spi.internal.ResourceMethodDispatcher;

/**
 * Implementation of {@link org.glassfish.jersey.server.spi.internal.ResourceMethodDispatcher.Provider Provider} that
 * creates a dedicated invoker for {@code void (void)} methods, that is methods that don't have any parameters and
 * don't return anything, and a {@link CFInvoker} for all other methods.
 */
@javax.ws.rs.ext.Provider
public class CFVoidVoidDispatchProvider implements ResourceMethodDispatcher.Provider {

    /**
     * Injected by HK2; needed to build parameter value providers for CFInvoker.
     */
    @Inject
    private ServiceLocator serviceLocator;

    /**
     * Dispatcher for methods that take no parameters and return void.
     */
    public static final class CFVoidVoidMethodInvoker implements ResourceMethodDispatcher {

        Invocable invocable;

        InvocationHandler invocationHandler;

        public CFVoidVoidMethodInvoker(Invocable invocable, InvocationHandler invocationHandler) {
            this.invocable = invocable;
            this.invocationHandler = invocationHandler;
        }

        public Response dispatch(final Object resource, final ContainerRequest containerRequest) throws ProcessingException {
            try {
                getFilterChain(resource).invoke(FusionContext.getCurrent());
            }  catch(WebApplicationException we) {
                // web application exceptions are passed on unchanged
                throw we;
            } catch (Throwable e) {
                // Same failure mapping as CFInvoker: a denial gives 403, anything else is thrown
                // as a REST exception.
                return CFRestException.dispatchFailure(invocable.getDefinitionMethod().getDeclaredAnnotations(), containerRequest, e);
            }

            // A void function only yields a response when the current
            // Fusion Context holds a custom response Map
            Object customResponse = FusionContext.getCurrent().getRestCustomResponse();
            Response response = null;
            // Only a custom response Map produces a response. Any other custom value is ignored,
            // and null is returned.
            if (customResponse instanceof Map) {
                response = CFResponseBuilder.buildResponse((Map) customResponse);
            }
            return response;
        }

        private FusionFilter getFilterChain(Object resource) {
            FusionFilter filter = new CFVoidVoidFilter(resource, invocable, invocationHandler);
            if (resource instanceof CFComponentSkeleton) {
                // The method takes no parameters, so an empty argument array is passed.
                FusionFilter chain = new ApplicationFilter(filter, 1, resource, invocable.getDefinitionMethod(), new Object[]{});
                if (RequestMonitorFilter.isFilterEnabled()) {
                    chain = new RequestMonitorFilter(chain);
                }
                filter = new MonitoringFilter(chain, "WEB SERVICE REQUEST");
            }
            return filter;
        }
    }

    /**
     * Method wrapper used to invoke {@code void (void)} methods.
     */
    public static final class CFVoidVoidFilter extends FusionFilter {
        private Object resource;
        private Invocable invocable;
        private InvocationHandler invoker;

        public CFVoidVoidFilter(Object resource, Invocable invocable, InvocationHandler invoker) {
            // No next filter: this is the end of the chain.
            super(null);
            this.resource = resource;
            this.invocable = invocable;
            this.invoker = invoker;
        }

        @Override
        public void invoke(FusionContext context) throws Throwable {
            // Verification runs before the call; the method's return value is discarded.
            RestClientVerification.invokeVerified(resource, invocable.getDefinitionMethod(), invoker, new Object[] {});
        }
    }

    /**
     * Creates a dispatcher for the given method: a {@link CFVoidVoidMethodInvoker} for
     * {@code void (void)} methods, a {@link CFInvoker} otherwise.
     *
     * @param invocable method invoked.
     * @param invocationHandler   handler that invokes the method.
     * @return dispatcher for the method, or {@code null} for Jersey's own handlers.
     */
    public ResourceMethodDispatcher create(Invocable invocable,
                                           InvocationHandler invocationHandler) {
        // Delegates with a null validator; the validator is not used.
        return this.create(invocable, invocationHandler, null);
    }
    /**
     * Creates a dispatcher for the given method: a {@link CFVoidVoidMethodInvoker} for
     * {@code void (void)} methods, a {@link CFInvoker} otherwise.
     *
     * @param invocable method invoked.
     * @param invocationHandler                      handler that invokes the method.
     * @param configuredValidator configured validator (not used).
     * @return dispatcher for the method, or {@code null} for Jersey's own handlers.
     */
    public ResourceMethodDispatcher create(Invocable invocable,
                                                        InvocationHandler invocationHandler,
                                                        ConfiguredValidator configuredValidator) {

        // Leave Jersey's own handlers to the other providers.
        if (invocable.getHandler().getHandlerClass().getName().startsWith("org.glassfish")) {
            return null;
        }

        // A void method with parameters still goes to CFInvoker, which answers 204 when no custom
        // response is set.
        if (invocable.getResponseType() == void.class) {
            if (invocable.getParameters().isEmpty()) {
                return new CFVoidVoidMethodInvoker(invocable, invocationHandler);
            }
            return new CFInvoker(invocable, invocationHandler, ParameterValueHelper.createValueProviders(serviceLocator, invocable));
        }
        return new CFInvoker(invocable, invocationHandler, ParameterValueHelper.createValueProviders(serviceLocator, invocable));
    }
}
