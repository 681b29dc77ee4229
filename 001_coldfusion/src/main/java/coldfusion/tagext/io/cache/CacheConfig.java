/*
 * A mutable bean holding a cache region's settings: idle time, time span, an eternal flag, an
 * element limit and several flags. GenericCacheFactory names an application's own cache by
 * applicationName when the context gives no application name, and passes this config to the
 * in-memory cache and default region it creates.
 */
package coldfusion.tagext.io.cache;

/**
 * The settings of a cache region.
 */
public class CacheConfig {
    public String applicationName;
    private long cacheIdleTime;
    private long cacheTimeSpan;
    private boolean cacheEternal;
    /**
     * getCacheMaxElements returns 10000 until a setter replaces it; the other numbers start at
     * zero and the flags start false.
     */
    private int cacheMaxElements = 10000;
    private int cacheSpoolChunkSize;
    private boolean cacheMetadata;
    private boolean cacheMaxIdleLazyEviction;
    private boolean cacheMaxElementsCheck;

    public long getCacheIdleTime() { return cacheIdleTime; }
    public void setCacheIdleTime(long cacheIdleTime) { this.cacheIdleTime = cacheIdleTime; }
    public long getCacheTimeSpan() { return cacheTimeSpan; }
    public void setCacheTimeSpan(long cacheTimeSpan) { this.cacheTimeSpan = cacheTimeSpan; }
    public boolean isCacheEternal() { return cacheEternal; }
    public void setCacheEternal(boolean cacheEternal) { this.cacheEternal = cacheEternal; }
    public int getCacheMaxElements() { return cacheMaxElements; }
    public void setCacheMaxElements(int cacheMaxElements) { this.cacheMaxElements = cacheMaxElements; }
    public void setCacheSpoolChunkSize(int cacheSpoolChunkSize) { this.cacheSpoolChunkSize = cacheSpoolChunkSize; }
    public void setCacheMetadata(boolean cacheMetadata) { this.cacheMetadata = cacheMetadata; }
    public void setCacheMaxIdleLazyEviction(boolean lazy) { this.cacheMaxIdleLazyEviction = lazy; }
    public void setCacheMaxElementsCheck(boolean check) { this.cacheMaxElementsCheck = check; }
}
