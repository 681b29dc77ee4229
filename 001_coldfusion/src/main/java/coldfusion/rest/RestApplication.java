package coldfusion.rest;

import javax.inject.Singleton;

import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.spi.internal.ResourceMethodDispatcher;

import coldfusion.rest.method.dispatch.CFVoidVoidDispatchProvider;

/**
 * The REST application of the server: component methods are dispatched by
 * CFVoidVoidDispatchProvider, and the component resources are the classes named, comma
 * separated, by the system property coldfusion.rest.components.
 */
public class RestApplication extends ResourceConfig {
    public RestApplication() throws ClassNotFoundException {
        register(new AbstractBinder() {
            @Override
            protected void configure() {
                bind(CFVoidVoidDispatchProvider.class).to(ResourceMethodDispatcher.Provider.class).in(Singleton.class).ranked(1);
            }
        });
        for (String name : System.getProperty("coldfusion.rest.components", "").split(","))
            if (!name.trim().isEmpty())
                register(Class.forName(name.trim(), true, Thread.currentThread().getContextClassLoader()));
    }
}
