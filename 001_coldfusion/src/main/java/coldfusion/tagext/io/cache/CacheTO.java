package coldfusion.tagext.io.cache;

/**
 * What a cache call is about: the application, the object type (OBJECT, TEMPLATE, QUERY),
 * the region key, the element id and, for a put, its value and lifetimes in seconds
 * (-1: the region's setting, 0: no limit).
 */
public class CacheTO {
	public Object id;
	/** A quiet get neither counts a hit or miss nor touches the element's access time. */
	public boolean getQuiet;

	String appname;
	String objecttype;
	String key;
	Object value;
	long timeSpan = -1;
	long idleTime = -1;
	boolean exact = true;
	CacheConfig config;

	public CacheTO() {
	}

	public CacheTO(CacheTag tag, String objType, String body) {
		this(tag.getAppName(), objType, tag.getKey(), body, tag.getTimespanForCache(), tag.getIdleTime(), tag.getCacheKey(), true, null);
	}

	/**
	 * @param exact whether a removal matches the id exactly or as a wildcard pattern
	 * @param config the settings a region created by this call starts from (null: the cache's own)
	 */
	public CacheTO(String app, String objType, Object id, Object value, long timeSpan, long idleTime, String key, boolean exact, CacheConfig config) {
		this.appname = app;
		this.objecttype = objType;
		this.id = id;
		this.value = value;
		this.timeSpan = timeSpan;
		this.idleTime = idleTime;
		this.key = key;
		this.exact = exact;
		this.config = config;
	}

	public void setAppname(String appname) {
		this.appname = appname;
	}

	public void setObjecttype(String objecttype) {
		this.objecttype = objecttype;
	}

	public void setId(Object id) {
		this.id = id;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setExact(boolean exact) {
		this.exact = exact;
	}
}
