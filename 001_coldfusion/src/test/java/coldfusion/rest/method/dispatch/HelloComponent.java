/*
 * A test REST resource built on CFComponentSkeleton. JAX-RS routes each annotated method under
 * /hello, and each method forwards to _invoke, which looks the function up on the in-memory
 * TemplateProxy and runs it. The proxy's functions cover a plain result, a custom response set on
 * the current FusionContext, a void call, a function carrying verifyClient metadata, the client id
 * of the current context, and a function that throws.
 */
package coldfusion.rest.method.dispatch;

import java.util.Collections;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.UDFMethod;
import coldfusion.tagext.html.ajax.AjaxUtils;
import coldfusion.xml.rpc.CFComponentSkeleton;

/**
 * A component exposed as a REST resource, as the server generates its skeleton: each Java
 * method runs the component function of the same name.
 */
@Path("/hello")
public class HelloComponent extends CFComponentSkeleton {

    public HelloComponent() {
        // Each function is a lambda taking the page and the argument array; greet reads args[0],
        // so every caller passes exactly one argument.
        super(new TemplateProxy("rest.hello",
            new UDFMethod("greet", new Struct(), (page, args) -> "Hello " + args[0]),
            new UDFMethod("created", new Struct(), (page, args) -> {
                Struct response = new Struct();
                response.put("status", 201);
                response.put("headers", Collections.singletonMap("X-Made-By", "hello"));
                response.put("content", "made");
                FusionContext.getCurrent().setCustomRestResponse(response);
                return null;
            }),
            new UDFMethod("touch", new Struct(), (page, args) -> null),
            new UDFMethod("secret", Collections.singletonMap("verifyClient", "true"), (page, args) -> "secret"),
            new UDFMethod("clientId", new Struct(), (page, args) -> AjaxUtils.constructClientId(FusionContext.getCurrent())),
            new UDFMethod("fail", new Struct(), (page, args) -> {
                // The message contains markup; fail and failJson run this same function under an
                // HTML and a JSON media type.
                throw new IllegalStateException("broken <b>");
            })));
    }

    @GET @Path("greet") @Produces("text/plain")
    public String greet(@QueryParam("name") String name) throws Throwable {
        return (String) _invoke("greet", name);
    }

    @POST @Path("greet") @Consumes("application/x-www-form-urlencoded") @Produces("text/plain")
    public String greetForm(@FormParam("Name") String name) throws Throwable {
        return (String) _invoke("greet", name);
    }

    @PUT @Path("created")
    public void created() throws Throwable {
        _invoke("created");
    }

    @PUT @Path("touch")
    public void touch(@QueryParam("x") String x) throws Throwable {
        // x is null when the query lacks it; the touch function ignores its argument.
        _invoke("touch", x);
    }

    @GET @Path("secret") @Produces("text/plain")
    public String secret() throws Throwable {
        return (String) _invoke("secret");
    }

    @GET @Path("clientid") @Produces("text/plain")
    public String clientId() throws Throwable {
        return (String) _invoke("clientId");
    }

    @GET @Path("fail") @Produces("text/html")
    public String fail() throws Throwable {
        return (String) _invoke("fail");
    }

    @GET @Path("failjson") @Produces("application/json")
    public String failJson() throws Throwable {
        return (String) _invoke("fail");
    }
}
