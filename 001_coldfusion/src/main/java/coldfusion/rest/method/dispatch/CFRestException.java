package coldfusion.rest.method.dispatch;

import coldfusion.runtime.CFRestHTTPException;
import coldfusion.server.DebuggingService;
import coldfusion.server.ServiceFactory;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Variant;

import org.glassfish.jersey.server.ContainerRequest;

/**
 * A subclass of {@link WebApplicationException WebApplicationException}.
 */
public class CFRestException extends WebApplicationException {
    
    public CFRestException(Throwable cause) {
        super(cause);
    }

    /**
     * Client-verification denials are converted to an immediate 403; any other
     * failure is thrown as a REST exception.
     */
    static Response dispatchFailure(final Annotation[] annotations, final ContainerRequest context, Throwable t) {
        // A denial is returned as a response rather than thrown.
        Response denied = RestClientVerification.denialResponse(t);
        if (denied != null) {
            return denied;
        }
        throw toRestException(annotations, context, t);
    }
    
    /**
     * Never returns normally; the converted exception is always thrown.
     */
    public static void handleException(final Annotation[] annotations, final ContainerRequest context, Throwable t) {
        throw toRestException(annotations, context, t);
    }

    /**
     * Returns rather than throws, so callers can write "throw toRestException(...)" and the
     * compiler sees the method end.
     */
    private static RuntimeException toRestException(final Annotation[] annotations, final ContainerRequest context, Throwable t) {
        boolean isHTMLTypeRequested = false;
        // Unwraps a single level only; a throwable without a cause is used as is.
        Throwable cause = t.getCause();
        if (null == cause)
            cause = t;
        if (null != annotations) {
            // Flag to check if we find a Produces annotation.
            boolean foundProducesAnnotation = false;

            // If the media type selected from the 'produces' of a cfc method is text/html,
            // the exception is returned as HTML.
            // If the 'produces' is not specified, we look for text/html in the accepted types.
            for (Annotation an : annotations) {
                if (an.annotationType().equals(Produces.class)) {
                    foundProducesAnnotation = true;

                    Produces produces = Produces.class.cast(an);
                    String[] value = produces.value();
                    List<MediaType> pMs = new ArrayList<MediaType>();

                    // Let's construct an array of media types specified in @Produces
                    // annotation
                    for (String produce : value) {
                        pMs.add(MediaType.valueOf(produce));
                    }

                    // Select the variant best matching the request.
                    Variant.VariantListBuilder mvb = Variant.mediaTypes(pMs.toArray(new MediaType[0]));
                    // add() commits the pending media types as variants; without it build() would
                    // have nothing to return.
                    mvb.add();
                    List<Variant> vs = mvb.build();
                    Variant v = context.selectVariant(vs);
                    MediaType mediaType = v.getMediaType();
                    // MediaType.equals also compares parameters, so text/html with a charset
                    // parameter does not count as HTML here.
                    if (mediaType.equals(MediaType.TEXT_HTML_TYPE)) {
                        isHTMLTypeRequested = true;
                    }
                }
            }

            if (!foundProducesAnnotation) {
                // Used only when no @Produces exists, and only if text/html is the single
                // acceptable type.
                List<MediaType> acceptedMediaTypes = context.getAcceptableMediaTypes();
                if(acceptedMediaTypes != null && acceptedMediaTypes.size() == 1 && acceptedMediaTypes.get(0).equals(MediaType.TEXT_HTML_TYPE))
                    isHTMLTypeRequested = true;
            }
        }

        /*
          With the developer profile enabled, any Exception is returned as a CF HTTP exception.
         */
        final DebuggingService debuggingService = ServiceFactory.getDebuggingService();
        boolean isDevProfilenable = debuggingService != null && debuggingService.isDeveloperEnabled();
        // The developer profile forces the HTML form for every Exception, but not for Errors.
        if (t instanceof Exception && isDevProfilenable) {
            isHTMLTypeRequested = true;
        }

        if (isHTMLTypeRequested) {
            return new CFRestHTTPException(cause);
        } else {
            return new CFRestException(cause);
        }
    }
}
