package coldfusion.sql;

/**
 * Where a cached query lives: its application, its id in the cache and its region.
 */
public class CacheDetails {
    private final String applicationName;
    private final Object cacheId;
    private final String cacheRegion;

    public CacheDetails(String applicationName, Object cacheId, String cacheRegion) {
        this.applicationName = applicationName;
        this.cacheId = cacheId;
        this.cacheRegion = cacheRegion;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public Object getCacheId() {
        return cacheId;
    }

    public String getCacheRegion() {
        return cacheRegion;
    }
}
