package coldfusion.tagext.io.cache;

import coldfusion.runtime.ApplicationException;

/**
 * A cache's settings could not be read or written.
 */
public class CacheException extends ApplicationException {
	public CacheException() {
		super("The cache settings could not be read or written.");
	}
}
