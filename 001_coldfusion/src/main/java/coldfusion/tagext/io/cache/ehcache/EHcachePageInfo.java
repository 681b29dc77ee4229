package coldfusion.tagext.io.cache.ehcache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A whole cached response: status, content type, headers (name/value pairs) and body.
 */
public class EHcachePageInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int statusCode;
	private final String contentType;
	private final ArrayList<String[]> headers;
	private final byte[] body;

	public EHcachePageInfo(int statusCode, String contentType, Collection<String[]> headers, byte[] body) {
		this.statusCode = statusCode;
		this.contentType = contentType;
		this.headers = new ArrayList<String[]>(headers);
		this.body = body;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getContentType() {
		return contentType;
	}

	/** The headers, each a String[2] of name and value. */
	public Collection getHeaders() {
		return headers;
	}

	public byte[] getBody() {
		return body;
	}
}
