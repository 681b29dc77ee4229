package coldfusion.rest.utils;

import java.util.Map;

import javax.ws.rs.core.Response;

import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;

/**
 * Builds the HTTP response of a custom REST response Map: STATUS, HEADERS (a Map of names to
 * values) and CONTENT, keys matched without regard to case.
 */
public class CFResponseBuilder {
    public static Response buildResponse(Map response) {
        Struct r = new Struct();
        r.putAll(response);
        Object status = r.get("STATUS");
        Response.ResponseBuilder builder = Response.status(status == null ? 200 : Cast._int(status));
        Object headers = r.get("HEADERS");
        if (headers instanceof Map)
            for (Object o : ((Map) headers).entrySet()) {
                Map.Entry e = (Map.Entry) o;
                builder.header(String.valueOf(e.getKey()), e.getValue());
            }
        Object content = r.get("CONTENT");
        if (content != null)
            builder.entity(content);
        return builder.build();
    }
}
