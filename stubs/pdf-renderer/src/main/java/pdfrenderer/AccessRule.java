/*
 * Stand-in for the resource access rule of the in-process HTML-to-PDF renderer library used by
 * engine PDFREACTOR (the library itself cannot be had). Only what PdfreactorService uses is here.
 */
package pdfrenderer;

import java.net.URI;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * One allow or deny rule for the URLs the renderer fetches. A null field matches anything; a
 * port of -1 matches a URL that gives no port; "*" in a host stands for one label or octet;
 * "**" in a path stands for any depth and "*" for part of one segment.
 */
public final class AccessRule {
	final boolean allow;
	private final String scheme;
	private final Pattern host;
	private final Integer port;
	private final Pattern path;

	public AccessRule(boolean allow, String scheme, String host, Integer port, String path, boolean caseSensitivePath) {
		this.allow = allow;
		this.scheme = scheme;
		this.host = host == null ? null : glob(host.toLowerCase(Locale.ROOT), "[^.]+", "[^.]+", 0);
		this.port = port;
		this.path = path == null ? null
				: glob(path, ".*", "[^/]*", caseSensitivePath ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	}

	boolean matches(URI url) {
		String urlHost = url.getHost() == null ? "" : url.getHost().toLowerCase(Locale.ROOT);
		String urlPath = url.getRawPath() == null || url.getRawPath().isEmpty() ? "/" : url.getRawPath();
		return (scheme == null || scheme.equalsIgnoreCase(url.getScheme()))
				&& (host == null || host.matcher(urlHost).matches())
				&& (port == null || port == url.getPort())
				&& (path == null || path.matcher(urlPath).matches());
	}

	private static Pattern glob(String value, String doubleStar, String star, int flags) {
		StringBuilder regex = new StringBuilder();
		int from = 0;
		for (int i = value.indexOf('*'); i >= 0; i = value.indexOf('*', from)) {
			regex.append(Pattern.quote(value.substring(from, i)));
			boolean twice = i + 1 < value.length() && value.charAt(i + 1) == '*';
			regex.append(twice ? doubleStar : star);
			from = i + (twice ? 2 : 1);
		}
		regex.append(Pattern.quote(value.substring(from)));
		return Pattern.compile(regex.toString(), flags);
	}
}
