package coldfusion.tagext.io.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import coldfusion.filter.FusionContext;

/**
 * Gives the caches: an application that has its own cache settings (FusionContext.cacheConfig)
 * has its own cache, every other one uses the server-wide cache. Each cache is made with its
 * default region (CacheTagHelper.createDefaultCache). The caches are held in memory whatever the
 * configured engine.
 */
public class GenericCacheFactory {
	private static final Map<String, GenericCache> applicationCaches = new ConcurrentHashMap<String, GenericCache>();
	private static GenericCache serverWideCache;

	private GenericCacheFactory() {
	}

	/** The cache of the current application. */
	public static GenericCache getCache() {
		FusionContext context = FusionContext.getCurrent();
		CacheConfig config = context == null ? null : context.cacheConfig;
		if (config == null)
			return getServerWideCache();
		String appName = context.getApplicationName() != null ? context.getApplicationName() : config.applicationName;
		if (appName == null)
			return getServerWideCache();
		return applicationCaches.computeIfAbsent(appName, name -> {
			GenericCache cache = new InMemoryCache(name, config);
			CacheTagHelper.createDefaultCache(cache, config);
			return cache;
		});
	}

	public static synchronized GenericCache getServerWideCache() {
		if (serverWideCache == null) {
			serverWideCache = new InMemoryCache(null, null);
			CacheTagHelper.createDefaultCache(serverWideCache, null);
		}
		return serverWideCache;
	}

	/** The applications' own caches by application name. */
	public static Map<String, GenericCache> getCacheManagerMap() {
		return applicationCaches;
	}

	public static List getAllServerCacheMetadata() {
		return getServerWideCache().getAllCacheMetadataForMonitoring(true);
	}

	/**
	 * Drops every cache, so that each is made anew with the changed settings of the cache
	 * engine {@code engine}.
	 */
	public static synchronized void resetCache(int engine) {
		serverWideCache = null;
		applicationCaches.clear();
	}
}
