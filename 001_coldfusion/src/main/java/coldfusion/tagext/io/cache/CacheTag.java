package coldfusion.tagext.io.cache;

import java.io.Writer;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

import coldfusion.runtime.Cast;
import coldfusion.tagext.GenericTag;

/**
 * The cache tag. By its action it:
 * <ul>
 * <li>cache (the default): serves the page body cached for this URL, or runs the body and caches
 * it in the TEMPLATE region (stripped of repeated line breaks and tabs when stripWhiteSpace);
 * with metadata, puts the template cache metadata in that page variable;</li>
 * <li>flush: removes the object cache ids given by id, or the pages whose URL matches expireURL
 * (* is a wildcard);</li>
 * <li>put: caches value under id in the OBJECT region or the region key;</li>
 * <li>get: puts the value cached under id in the page variable name.</li>
 * </ul>
 * timespan and idletime are in days (empty: the region's setting).
 */
public class CacheTag extends GenericTag {
	private static final String TAG_NAME = "CFCACHE tag";

	/** The page content of a mobile page, cached when the tag has no body content. */
	String mobileContent;

	private String action = "cache";
	private Object cacheid;
	private Object value;
	private String key;
	private Object timespan;
	private Object idletime;
	private String expireURL;
	private boolean stripWhiteSpace;
	private boolean throwOnError;
	private String name;
	private String metadata;
	private boolean bodyEvaluated;

	public void setAction(String action) {
		this.action = action;
	}

	@Override
	public void setId(String id) {
		super.setId(id);
		this.cacheid = id;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setTimespan(Object timespan) {
		this.timespan = timespan;
	}

	public void setIdletime(Object idletime) {
		this.idletime = idletime;
	}

	public void setExpireURL(String expireURL) {
		this.expireURL = expireURL;
	}

	public void setStripWhiteSpace(boolean stripWhiteSpace) {
		this.stripWhiteSpace = stripWhiteSpace;
	}

	public void setThrowOnError(boolean throwOnError) {
		this.throwOnError = throwOnError;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setMetadata(String metadata) {
		this.metadata = metadata;
	}

	public int doStartTag() {
		onTagStart();
		bodyEvaluated = false;
		String act = action == null ? "cache" : action.trim().toLowerCase();
		switch (act) {
			case "cache":
				bodyEvaluated = CacheTagHelper.checkFromTemplateCache(this);
				return bodyEvaluated ? EVAL_BODY_BUFFERED : SKIP_BODY;
			case "flush":
				CacheTagHelper.deleteFromCache(this);
				return SKIP_BODY;
			case "put":
				CacheTagHelper.addToObjectCache(this);
				return SKIP_BODY;
			case "get":
				if (name == null || name.trim().length() == 0)
					CacheExceptions.throwInvalidAttributeException("NAME", name, TAG_NAME);
				pageContext.setAttribute(name, CacheTagHelper.getFromCache(cacheid, "OBJECT", TAG_NAME, key, throwOnError));
				return SKIP_BODY;
			default:
				CacheExceptions.throwInvalidAttributeException("ACTION", action, TAG_NAME);
				return SKIP_BODY;
		}
	}

	public int doEndTag() {
		if (bodyEvaluated)
			CacheTagHelper.addToTemplateCache(this);
		if (metadata != null && "cache".equalsIgnoreCase(action == null ? "cache" : action.trim()))
			pageContext.setAttribute(metadata, CacheTagHelper.getTemplateCacheMetadata(this));
		onTagEnd();
		return EVAL_PAGE;
	}

	String getAppName() {
		return CacheTagHelper.getCurrentApplicationName();
	}

	/** The page's key in the template cache: its URI and query string, with ? and + as _query_. */
	Object getKey() {
		ServletRequest request = pageContext.getRequest();
		if (!(request instanceof HttpServletRequest))
			return "";
		HttpServletRequest hr = (HttpServletRequest) request;
		String url = hr.getRequestURI() + (hr.getQueryString() == null ? "" : "?" + hr.getQueryString());
		return url.replaceAll("[+?]", "_query_");
	}

	/** The region key. */
	String getCacheKey() {
		return key;
	}

	Writer getPageWriter() {
		return out;
	}

	HttpServletRequest getRequest() {
		return (HttpServletRequest) pageContext.getRequest();
	}

	HttpServletResponse getResponse() {
		return (HttpServletResponse) pageContext.getResponse();
	}

	JspWriter getOut() {
		return out;
	}

	boolean getStripWhiteSpace() {
		return stripWhiteSpace;
	}

	Object getCacheid() {
		return cacheid;
	}

	Object getValue() {
		return value;
	}

	long getTimespanForCache() {
		return seconds("timespan", timespan);
	}

	long getIdleTime() {
		return seconds("idletime", idletime);
	}

	/** A time in days as seconds; absent or empty is -1 (the region's setting). */
	private static long seconds(String attribute, Object days) {
		if (days == null || (days instanceof String && ((String) days).trim().length() == 0))
			return -1;
		try {
			return (long) (Cast._double(days) * (24 * 60 * 60));
		} catch (RuntimeException e) {
			throw new CacheExceptions.IllegalArgumentException(attribute, days);
		}
	}

	String getExpireURL() {
		return expireURL;
	}

	boolean isThrowOnError() {
		return throwOnError;
	}

	@Override
	public void release() {
		super.release();
		mobileContent = null;
		action = "cache";
		cacheid = value = timespan = idletime = null;
		key = expireURL = name = metadata = null;
		stripWhiteSpace = throwOnError = bodyEvaluated = false;
	}
}
