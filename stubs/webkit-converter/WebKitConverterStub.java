// Stand-in for the WEBKIT HTML-to-PDF converter process (a renderer, not rebuilt here). It speaks
// the converter's socket protocol as WebKitService uses it and writes a plain PDF made from the
// text of the fetched document: no layout, images or styles.
//
// Started as: HTML2PDFConverter.sh <port> <pid> <maximum memory usage>. It listens on 127.0.0.1:<port>; each
// connection carries one message: a six-digit zero-padded length, then that many characters of
// XML <PDFConversion><PDFOperation name='...'><Setting name='..' value='..'/>...</PDFConversion>.
//   InitialisePDF -> one line "InitializePDF:PASSED" (or "InitializePDF:FAILED")
//   Terminate     -> no reply; the process exits 0
//   any other     -> fetches SourceURL (http, https, file), writes the PDF to DestFile, then one
//                    line "PASSED" or "FAILED,ERROR_CODE:<n>,ERROR_MESSAGE:<text>" (0: bad request)
// It also exits when the process <pid> (the service's JVM) ends.
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WebKitConverterStub {

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		long parentPid = args.length > 1 ? Long.parseLong(args[1]) : 0;
		if (parentPid > 0) {
			ProcessHandle parent = ProcessHandle.of(parentPid).orElse(null);
			if (parent == null || !parent.isAlive()) {
				System.exit(2);
			}
			parent.onExit().thenRun(() -> System.exit(2));
		}
		try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
			while (true) {
				try (Socket s = server.accept()) {
					Reader in = new InputStreamReader(s.getInputStream());
					String xml = readMessage(in);
					if (xml == null) {
						continue; // a port probe: connected and closed without a message
					}
					PrintStream out = new PrintStream(s.getOutputStream(), true);
					Map<String, String> settings = new HashMap<>();
					String op;
					try {
						op = parse(xml, settings);
					} catch (Exception e) {
						out.println(xml.contains("InitialisePDF") ? "InitializePDF:FAILED" : failed(0, "request is not well-formed XML"));
						continue;
					}
					if ("Terminate".equals(op)) {
						break;
					} else if ("InitialisePDF".equals(op)) {
						out.println("InitializePDF:PASSED");
					} else {
						out.println(convert(settings.get("SourceURL"), settings.get("DestFile")));
					}
				} catch (IOException e) {
					System.err.println("converter stand-in: " + e);
				}
			}
		}
		System.exit(0);
	}

	/** Six digits of length, then that many characters; null when the peer sent nothing. */
	static String readMessage(Reader in) throws IOException {
		char[] head = new char[6];
		if (!readFully(in, head)) {
			return null;
		}
		char[] body = new char[Integer.parseInt(new String(head))];
		if (!readFully(in, body)) {
			throw new IOException("message shorter than its length");
		}
		return new String(body);
	}

	static boolean readFully(Reader in, char[] buf) throws IOException {
		int off = 0;
		while (off < buf.length) {
			int n = in.read(buf, off, buf.length - off);
			if (n < 0) {
				return false;
			}
			off += n;
		}
		return true;
	}

	static String parse(String xml, Map<String, String> settings) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		NodeList list = doc.getElementsByTagName("Setting");
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			settings.put(e.getAttribute("name"), e.getAttribute("value"));
		}
		NodeList ops = doc.getElementsByTagName("PDFOperation");
		return ops.getLength() == 0 ? "" : ((Element) ops.item(0)).getAttribute("name");
	}

	static String failed(int code, String message) {
		return "FAILED,ERROR_CODE:" + code + ",ERROR_MESSAGE:" + message.replaceAll("[,\\r\\n]", " ");
	}

	static String convert(String sourceUrl, String destFile) {
		if (sourceUrl == null || sourceUrl.isEmpty() || destFile == null || destFile.isEmpty()) {
			return failed(0, "SourceURL and DestFile are required");
		}
		String text;
		try {
			text = fetchText(sourceUrl);
		} catch (Exception e) {
			return failed(0, "cannot fetch " + sourceUrl + ": " + (e.getMessage() == null ? e.toString() : e.getMessage()));
		}
		try {
			Files.write(Path.of(destFile), pdf(text));
		} catch (IOException e) {
			return failed(1, "cannot write the PDF: " + e.getMessage());
		}
		return "PASSED";
	}

	static String fetchText(String url) throws Exception {
		URI uri = new URI(url);
		String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
		String body;
		String type = "text/html";
		if (scheme.equals("file")) {
			body = Files.readString(Path.of(uri), StandardCharsets.UTF_8);
			if (!url.toLowerCase().matches(".*\\.x?html?$")) {
				type = "text/plain";
			}
		} else if (scheme.equals("http") || scheme.equals("https")) {
			HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
			HttpResponse<byte[]> r = client.send(HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(60)).build(),
					HttpResponse.BodyHandlers.ofByteArray());
			if (r.statusCode() / 100 != 2) {
				throw new IOException("HTTP status " + r.statusCode());
			}
			type = r.headers().firstValue("Content-Type").orElse("text/html");
			Matcher cs = Pattern.compile("charset=\"?([\\w.:-]+)").matcher(type);
			body = new String(r.body(), cs.find() ? Charset.forName(cs.group(1)) : StandardCharsets.UTF_8);
		} else {
			throw new IOException("unsupported scheme");
		}
		return type.toLowerCase().contains("html") ? htmlToText(body) : body;
	}

	/** The visible text of an HTML document, one block per line. */
	static String htmlToText(String html) {
		String s = html.replaceAll("(?is)<!--.*?-->", " ")
				.replaceAll("(?is)<(script|style|title|head)\\b[^>]*>.*?</\\1\\s*>", " ")
				.replaceAll("(?i)<br\\s*/?>|</?(p|div|h[1-6]|li|tr|ul|ol|table|pre|blockquote|section|article|header|footer)\\b[^>]*>", "\n")
				.replaceAll("(?s)<[^>]*>", " ");
		StringBuilder out = new StringBuilder();
		for (String line : decodeEntities(s).split("\n")) {
			line = line.replaceAll("[\\s\\u00a0]+", " ").trim();
			if (!line.isEmpty()) {
				out.append(line).append('\n');
			}
		}
		return out.toString();
	}

	static String decodeEntities(String s) {
		Matcher m = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|amp|lt|gt|quot|apos|nbsp);").matcher(s);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String e = m.group(1);
			String r;
			switch (e) {
				case "amp": r = "&"; break;
				case "lt": r = "<"; break;
				case "gt": r = ">"; break;
				case "quot": r = "\""; break;
				case "apos": r = "'"; break;
				case "nbsp": r = " "; break;
				default:
					int cp = e.startsWith("#x") ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1));
					r = Character.isValidCodePoint(cp) ? new String(Character.toChars(cp)) : "?";
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(r));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** A Letter-size PDF with the text in Helvetica 11 pt, wrapped at 90 characters. */
	static byte[] pdf(String text) throws IOException {
		List<String> lines = new ArrayList<>();
		for (String line : text.strip().split("\n")) {
			while (line.length() > 90) {
				int cut = line.lastIndexOf(' ', 90);
				cut = cut <= 0 ? 90 : cut;
				lines.add(line.substring(0, cut));
				line = line.substring(cut).trim();
			}
			lines.add(line);
		}
		int perPage = 48;
		int pages = Math.max(1, (lines.size() + perPage - 1) / perPage);
		List<String> objects = new ArrayList<>();
		objects.add("<< /Type /Catalog /Pages 2 0 R >>");
		StringBuilder kids = new StringBuilder();
		for (int p = 0; p < pages; p++) {
			kids.append(4 + 2 * p).append(" 0 R ");
		}
		objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
		objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
		for (int p = 0; p < pages; p++) {
			StringBuilder content = new StringBuilder("BT /F1 11 Tf 14 TL 72 720 Td\n");
			for (int i = p * perPage; i < Math.min(lines.size(), (p + 1) * perPage); i++) {
				content.append('(').append(pdfString(lines.get(i))).append(") Tj T*\n");
			}
			content.append("ET\n");
			objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 3 0 R >> >> /Contents "
					+ (5 + 2 * p) + " 0 R >>");
			objects.add("<< /Length " + content.toString().getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + content + "endstream");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(out, "%PDF-1.4\n");
		List<Integer> offsets = new ArrayList<>();
		for (int i = 0; i < objects.size(); i++) {
			offsets.add(out.size());
			write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
		}
		int xref = out.size();
		StringBuilder sb = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
		for (int off : offsets) {
			sb.append(String.format("%010d 00000 n \n", off));
		}
		sb.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		write(out, sb.toString());
		return out.toByteArray();
	}

	/** Characters outside Latin-1 become '?'; backslash and parentheses are escaped. */
	static String pdfString(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '\\' || c == '(' || c == ')') {
				sb.append('\\').append(c);
			} else if (c < 32 || (c > 126 && c < 160) || c > 255) {
				sb.append('?');
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	static void write(ByteArrayOutputStream out, String s) {
		byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
		out.write(b, 0, b.length);
	}
}
