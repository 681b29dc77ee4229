package coldfusion.tagext.io.cache;

import coldfusion.runtime.ApplicationException;

/**
 * The errors of the cache tag and the cache functions.
 */
public class CacheExceptions {
	/** An attribute (e.g. timespan, idletime) has a value that cannot be used. */
	public static class IllegalArgumentException extends ApplicationException {
		public IllegalArgumentException(String attribute, Object value) {
			super("The value " + value + " of the " + attribute + " attribute is not valid.");
		}
	}

	/** A cache configuration file named by the application does not exist. */
	public static class CacheConfigFileNotFoundException extends ApplicationException {
		public CacheConfigFileNotFoundException(String path) {
			super("The cache configuration file " + path + " was not found.");
		}
	}

	/** A cache configuration file cannot be read. */
	public static class InvalidCacheConfigFileException extends ApplicationException {
		public InvalidCacheConfigFileException() {
			super("The cache configuration file cannot be read.");
		}
	}

	public static void throwInvalidAttributeException(String attribute, String value, String where) {
		throw new ApplicationException("The value " + value + " of the " + attribute + " attribute of the " + where + " is not valid.");
	}

	public static void throwExpireUrlIdDefinedException(String action) {
		throw new ApplicationException("The expireURL and id attributes cannot both be given for action " + action + ".");
	}

	public static void throwNotRemovedIDException(String ids) {
		throw new ApplicationException("The cache ids " + ids + " could not be removed.");
	}
}
