package coldfusion.xml.rpc;

import coldfusion.rest.method.dispatch.RestClientVerification;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.UDFMethod;

/**
 * Base of the classes that expose a component as a web or REST resource: each of its methods
 * runs the component function of the same name.
 */
public abstract class CFComponentSkeleton {
    private final TemplateProxy proxy;

    protected CFComponentSkeleton(TemplateProxy proxy) {
        this.proxy = proxy;
    }

    public TemplateProxy __getTemplateProxy() {
        return proxy;
    }

    /**
     * Runs the component's function {@code name} with {@code args}. A call that a verified REST
     * dispatch did not already check (a sub-resource locator) is checked here.
     */
    protected Object _invoke(String name, Object... args) throws Throwable {
        RestClientVerification.verifySkeletonInvocation(proxy, name);
        UDFMethod method = proxy.resolveMethod(name, false);
        if (method == null)
            throw new NoSuchMethodException(proxy.getCfcFullyQualifiedName() + "." + name);
        return CFPage._invokeUDF(method, name, null, args);
    }
}
