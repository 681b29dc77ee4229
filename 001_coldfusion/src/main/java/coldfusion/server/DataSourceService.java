package coldfusion.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The datasource service and its cache of query results.
 */
public class DataSourceService extends ServiceBase
{
    private final Map<String, Object> queryCache = new ConcurrentHashMap<String, Object>();

    public Map<String, Object> getQueryCache()
    {
        return queryCache;
    }

    public void purgeQueryCache(boolean all)
    {
        queryCache.clear();
    }
}
