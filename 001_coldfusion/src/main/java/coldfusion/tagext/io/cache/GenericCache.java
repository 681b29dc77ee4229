package coldfusion.tagext.io.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A cache of one application (or of the whole server): named regions of elements, one region per
 * application and object type (OBJECT, TEMPLATE, QUERY) unless a region key names another.
 */
public interface GenericCache {
	/** The element's value, or null when it is absent or expired. */
	Object get(CacheTO cacheTO, boolean throwOnError);

	void put(CacheTO cacheTO, boolean throwOnError);

	/** Hit counts, times and size of the element, and the hit/miss counts of its region. */
	Map getMetadata(CacheTO cacheTO);

	/** The region itself, for the given application and object type or region key. */
	Object getCache(String appName, String objType, String region);

	List getAllCacheIds(CacheTO cacheTO, boolean accurate);

	/** Removes the element, the elements matching the id as a pattern, or the whole region. */
	boolean remove(CacheTO cacheTO);

	List getObjectCacheMetadata(String appName);

	List getTemplateCacheMetadata(String appName);

	void setCacheProperties(Map properties, String region);

	List getCacheProperties(String region);

	ArrayList getAllCacheMetadataForMonitoring(boolean server);

	boolean isApplicationSpecificCache();

	/** Empties every region of the object type. */
	void clearCache(String objType);

	void createCache(String region, String objType, CacheConfig config, Map properties);
}
