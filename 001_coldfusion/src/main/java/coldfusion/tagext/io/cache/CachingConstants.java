package coldfusion.tagext.io.cache;

/**
 * Marker of the cache classes (CacheTagHelper implements it); it holds no members.
 */
public interface CachingConstants {
}
