package coldfusion.runtime;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * A REST error that answers as an HTML page describing its cause.
 */
public class CFRestHTTPException extends WebApplicationException {
    public CFRestHTTPException(Throwable cause) {
        super(cause, Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                .type(MediaType.TEXT_HTML_TYPE)
                .entity("<html><body><h1>" + CFPage.HTMLEditFormat(String.valueOf(cause.getMessage()))
                        + "</h1></body></html>")
                .build());
    }
}
