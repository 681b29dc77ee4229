/*
 * Dispatches a REST request to a resource method. It resolves parameter values from Jersey's
 * factories, runs the method through a filter chain against the current FusionContext, and builds
 * a Response from the result left in that context. For form-encoded requests, the form property is
 * replaced with a case-insensitive copy and the parameters are resolved again.
 * WebApplicationExceptions pass through; other failures go to CFRestException.dispatchFailure,
 * which returns a 403 for client-verification denials and otherwise throws.
 */
package coldfusion.rest.method.dispatch;

import coldfusion.filter.ApplicationFilter;
import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;
import coldfusion.filter.MonitoringFilter;
import coldfusion.filter.RequestMonitorFilter;
import coldfusion.rest.utils.CFResponseBuilder;
import coldfusion.runtime.Cast;
import coldfusion.xml.rpc.CFComponentSkeleton;

import java.lang.reflect.InvocationHandler;
import java.util.List;
import java.util.Map;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.internal.util.collection.StringKeyIgnoreCaseMultivaluedMap;
import org.glassfish.jersey.message.internal.MediaTypes;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.model.Invocable;
import org.glassfish.jersey.server.spi.internal.ParamValueFactoryWithSource;
import org.glassfish.jersey.server.spi.internal.ParameterValueHelper;
import org.glassfish.jersey.server.spi.internal.ResourceMethodDispatcher;

public class CFInvoker implements ResourceMethodDispatcher {

    /**
     * Value factories in the order of the method's parameters; ParameterValueHelper builds the
     * argument array from them in that order.
     */
    private final List<ParamValueFactoryWithSource<?>> paramValueFactories;
    
    Invocable invocable;

    InvocationHandler invocationHandler;

    public CFInvoker(Invocable invocable, InvocationHandler invocationHandler, List<ParamValueFactoryWithSource<?>> paramValueFactories) {
        this.invocable = invocable;
        this.invocationHandler = invocationHandler;
        this.paramValueFactories = paramValueFactories;
    }

    /**
     * The method's own return value is not used here; the response comes from the custom-response
     * value that the invoked code leaves in the FusionContext.
     */
    public Response dispatch(final Object resource, final ContainerRequest request) throws ProcessingException {
        try {
            // For requests that are not form-encoded, these values are final; form requests
            // resolve them again after the form property has been replaced.
            Object[] params = ParameterValueHelper.getParameterValues(paramValueFactories);
            if (MediaTypes.typeEqual(MediaType.APPLICATION_FORM_URLENCODED_TYPE, request.getMediaType())) {
                    /*
                    Replace the decoded (or else the plain) form property with a copy whose
                    parameter names are matched case-insensitively.
                    */
                    String propName = null;
                    // The decoded form takes priority. If neither property is set, nothing is
                    // replaced, but the parameters are still resolved a second time.
                    if (request.getProperty("jersey.config.server.representation.decoded.form") != null) {
                        propName = "jersey.config.server.representation.decoded.form";
                    } else if (request.getProperty("jersey.config.server.representation.form") != null) {
                        propName = "jersey.config.server.representation.form";
                    }

                    if (propName != null) {
                        Form form = (Form) request.getProperty(propName);
                        StringKeyIgnoreCaseMultivaluedMap<String> caseInsensitiveParameters = new StringKeyIgnoreCaseMultivaluedMap();
                        caseInsensitiveParameters.putAll(form.asMap());
                        // Example: a posted field "UserName" can now satisfy a form parameter
                        // named "username", because lookups in the copied map ignore case.
                        request.setProperty(propName, new Form(caseInsensitiveParameters));
                    }

                    // Read the parameter values again from the replaced form.
                    params = ParameterValueHelper.getParameterValues(paramValueFactories);
            }
            // The chain runs the method; its outcome is read afterwards from the same
            // FusionContext.
            getFilterChain(resource, params).invoke(FusionContext.getCurrent());
        } catch(WebApplicationException we) {
            // web application exceptions are passed on unchanged
            throw we;
        } catch (Throwable e) {
            // The definition method's annotations supply @Produces, which decides whether the
            // failure is raised as an HTML exception or as a CFRestException.
            return CFRestException.dispatchFailure(invocable.getDefinitionMethod().getDeclaredAnnotations(), request, e);
        }
        //Return the response
        Object customResponse = FusionContext.getCurrent().getRestCustomResponse();
        // A custom response Map, which can define status and headers, is used only when the
        // context marks the response as custom; CFResponseBuilder turns it into the Response.
        if (FusionContext.getCurrent().isCustomRestResponse() && null != customResponse) {
            return CFResponseBuilder.buildResponse((Map) customResponse);
        }
        //Response with no status code or headers defined. 
        else if (null != customResponse) {
            // A value that is already a Response is returned unchanged; any other value becomes a
            // 200 with that value as its entity. With no value at all, the result is 204.
            if (customResponse instanceof Response) {
                return Response.class.cast(customResponse);
            } else {
                return Response.ok().entity(customResponse).build();
            }
        }
        //Response without any entity
        return Response.noContent().build();
    }

    /**
     * For component skeletons, the wrapping order from outside in is MonitoringFilter, then
     * RequestMonitorFilter when enabled, then ApplicationFilter, then CFExecutionFilter, which
     * calls the method. Other resources get only the execution filter.
     */
    private FusionFilter getFilterChain(Object resource, Object[] params) {
        FusionFilter filter = new CFExecutionFilter(resource, params, invocationHandler, invocable.getDefinitionMethod());
        if (resource instanceof CFComponentSkeleton) {
            FusionFilter chain = new ApplicationFilter(filter, 1, resource, invocable.getDefinitionMethod(), params);
            if (RequestMonitorFilter.isFilterEnabled()) {
                chain = new RequestMonitorFilter(chain);
            }
            filter = new MonitoringFilter(chain, "WEB SERVICE REQUEST");
        }
        return filter;
    }
    
    /*
     * Get the HTTP status code from the response Map
     */
    protected int getErrorStatusCodeFromResponse(Object customResponse) {
        // Returns 200 for anything that is not a Map, for a Map with no "STATUS" key, and for a
        // value that Cast._int cannot convert; otherwise it returns the converted status.
        if (customResponse instanceof Map) {
            Object statusObj = ((Map)customResponse).get("STATUS");
            if(statusObj != null) {
                try {
                    return  Cast._int(statusObj);
                }
                catch(Exception e) {
                    return 200;
                }
                
            }
        }
        return 200;
    }
}
