package coldfusion.sql;

import java.io.Serializable;

/**
 * The id of a cached query in the QUERY regions of the cache. The cache finds it with equals.
 */
public class QueryDetails implements Serializable {
    private static final long serialVersionUID = 1L;
}
