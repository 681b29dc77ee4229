/*
 * Stand-in for the in-process HTML-to-PDF renderer library used by engine PDFREACTOR (the library
 * itself cannot be had). It fetches the document and every resource the document references,
 * asking the access rules before each fetch, and writes a plain PDF whose text is the document's
 * text. Only what PdfreactorService uses is here.
 */
package pdfrenderer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HtmlPdfRenderer {
	private static final Pattern REFERENCE = Pattern.compile(
			"\\b(?:src|href)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))", Pattern.CASE_INSENSITIVE);
	private static final Pattern HIDDEN = Pattern.compile(
			"<!--.*?-->|<(script|style)\\b.*?</\\1\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern CHARSET = Pattern.compile("charset=[\"']?([\\w.:-]+)", Pattern.CASE_INSENSITIVE);
	private static final int LINE_CHARS = 90;
	private static final int PAGE_LINES = 50;

	private final List<AccessRule> rules;
	private final int timeoutMillis;

	/**
	 * @param rules         ordered rules, the first match decides; a URL no rule matches is denied
	 * @param timeoutMillis connect and read timeout of each fetch
	 */
	public HtmlPdfRenderer(List<AccessRule> rules, int timeoutMillis) {
		this.rules = new ArrayList<>(rules);
		this.timeoutMillis = timeoutMillis;
	}

	/**
	 * Renders the document at documentUrl; relative references resolve against baseUrl when it
	 * is given. A denied or failed resource is skipped; a denied or failed document throws.
	 */
	public byte[] convert(String documentUrl, String baseUrl) throws IOException {
		URI document = toUri(documentUrl);
		if (document == null || !isAllowed(document)) {
			throw new IOException("Access to the document " + documentUrl + " is denied by the resource rules");
		}
		String html = fetchText(document);
		URI base = baseUrl == null ? null : toUri(baseUrl);
		if (base == null) {
			base = document;
		}
		Matcher m = REFERENCE.matcher(HIDDEN.matcher(html).replaceAll(" "));
		while (m.find() && !Thread.currentThread().isInterrupted()) {
			String ref = decodeEntities(m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3)).trim();
			try {
				URI resource = base.resolve(new URI(ref)).normalize();
				if (isAllowed(resource)) {
					fetch(resource);
				}
			} catch (URISyntaxException | IllegalArgumentException | IOException e) {
				// a resource that cannot be resolved or read is left out
			}
		}
		return writePdf(textOf(html));
	}

	private static URI toUri(String url) {
		try {
			URI uri = new URI(url.trim()).normalize();
			return uri.isAbsolute() ? uri : null;
		} catch (URISyntaxException e) {
			return null;
		}
	}

	// The first matching rule decides; "." and ".." segments left after normalizing are refused.
	boolean isAllowed(URI url) {
		String path = url.getPath();
		if (path != null && Arrays.asList(path.split("/")).stream().anyMatch(s -> s.equals(".") || s.equals(".."))) {
			return false;
		}
		for (AccessRule rule : rules) {
			if (rule.matches(url)) {
				return rule.allow;
			}
		}
		return false;
	}

	private byte[] fetch(URI url) throws IOException {
		String scheme = url.getScheme().toLowerCase();
		if (scheme.equals("file")) {
			return Files.readAllBytes(Paths.get(url));
		}
		if (!scheme.equals("http") && !scheme.equals("https")) {
			throw new IOException("Unsupported scheme " + scheme);
		}
		HttpURLConnection connection = (HttpURLConnection) url.toURL().openConnection();
		connection.setInstanceFollowRedirects(false);
		connection.setConnectTimeout(timeoutMillis);
		connection.setReadTimeout(timeoutMillis);
		try (InputStream in = connection.getInputStream()) {
			if (connection.getResponseCode() / 100 != 2) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
			}
			return in.readAllBytes();
		} finally {
			connection.disconnect();
		}
	}

	private String fetchText(URI url) throws IOException {
		byte[] bytes = fetch(url);
		Matcher m = CHARSET.matcher(new String(bytes, StandardCharsets.ISO_8859_1));
		Charset charset = StandardCharsets.UTF_8;
		if (m.find() && Charset.isSupported(m.group(1))) {
			charset = Charset.forName(m.group(1));
		}
		return new String(bytes, charset);
	}

	private static String textOf(String html) {
		// the head's text (title) is not page text; its references were already found in convert
		String text = HIDDEN.matcher(html).replaceAll(" ").replaceAll("(?is)<(head|title)\\b.*?</\\1\\s*>", " ").replaceAll("<[^>]*>", " ");
		return decodeEntities(text).replaceAll("\\s+", " ").trim();
	}

	private static String decodeEntities(String s) {
		Matcher m = Pattern.compile("&(#\\d{1,7}|#x[0-9a-fA-F]{1,6}|amp|lt|gt|quot|apos|nbsp);").matcher(s);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String e = m.group(1);
			String c;
			if (e.startsWith("#x")) {
				c = new String(Character.toChars(Integer.parseInt(e.substring(2), 16) & 0x10FFFF));
			} else if (e.startsWith("#")) {
				c = new String(Character.toChars(Integer.parseInt(e.substring(1)) & 0x10FFFF));
			} else {
				c = e.equals("amp") ? "&" : e.equals("lt") ? "<" : e.equals("gt") ? ">" : e.equals("quot") ? "\""
						: e.equals("apos") ? "'" : " ";
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(c));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	// A PDF with one Helvetica text line per LINE_CHARS characters, PAGE_LINES lines a page.
	private static byte[] writePdf(String text) {
		List<String> lines = new ArrayList<>();
		StringBuilder line = new StringBuilder();
		for (String word : text.split(" ")) {
			while (word.length() > LINE_CHARS) {
				lines.add(word.substring(0, LINE_CHARS));
				word = word.substring(LINE_CHARS);
			}
			if (line.length() > 0 && line.length() + 1 + word.length() > LINE_CHARS) {
				lines.add(line.toString());
				line.setLength(0);
			}
			line.append(line.length() > 0 ? " " : "").append(word);
		}
		lines.add(line.toString());
		int pages = (lines.size() + PAGE_LINES - 1) / PAGE_LINES;
		List<String> objects = new ArrayList<>();
		objects.add("<< /Type /Catalog /Pages 2 0 R >>");
		StringBuilder kids = new StringBuilder();
		for (int p = 0; p < pages; p++) {
			kids.append(4 + 2 * p).append(" 0 R ");
		}
		objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
		objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
		for (int p = 0; p < pages; p++) {
			StringBuilder content = new StringBuilder("BT /F1 11 Tf 14 TL 40 750 Td\n");
			for (String l : lines.subList(p * PAGE_LINES, Math.min(lines.size(), (p + 1) * PAGE_LINES))) {
				content.append('(').append(l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
			}
			content.append("ET");
			int length = content.toString().getBytes(StandardCharsets.ISO_8859_1).length;
			objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 3 0 R >> >> /Contents "
					+ (5 + 2 * p) + " 0 R >>");
			objects.add("<< /Length " + length + " >>\nstream\n" + content + "\nendstream");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		List<Integer> offsets = new ArrayList<>();
		write(out, "%PDF-1.4\n");
		for (int i = 0; i < objects.size(); i++) {
			offsets.add(out.size());
			write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
		}
		int xref = out.size();
		StringBuilder trailer = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
		for (int offset : offsets) {
			trailer.append(String.format("%010d 00000 n \n", offset));
		}
		trailer.append("trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
		write(out, trailer.toString());
		return out.toByteArray();
	}

	// Characters outside Latin-1 become '?'.
	private static void write(ByteArrayOutputStream out, String s) {
		byte[] bytes = s.getBytes(StandardCharsets.ISO_8859_1);
		out.write(bytes, 0, bytes.length);
	}
}
