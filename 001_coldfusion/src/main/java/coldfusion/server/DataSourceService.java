package coldfusion.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import coldfusion.sql.CacheDetails;
import coldfusion.tagext.io.cache.CacheTagHelper;

/**
 * The datasource service, with the details of the queries whose results are cached.
 */
public class DataSourceService extends ServiceBase {
    private final Map<Integer, CacheDetails> cachedQueries = new ConcurrentHashMap<Integer, CacheDetails>();

    /**
     * Drops every cached query result.
     */
    public void purgeQueryCache(boolean all) {
        CacheTagHelper.purgeAllQueryCache(cachedQueries);
        cachedQueries.clear();
    }
}
