/*
 * Serves one HTML page from a local JDK HttpServer, registers with the PDF service under an RSA
 * key pair, decrypts the returned session id, derives an AES authtoken from it and posts a convert
 * request that points at its own page, saving the PDF it gets back. The calls must run in that
 * order, because the authtoken is derived from the session id that register returns. After the
 * saved conversion it repeats the request with a wrong authtoken and prints only the status. The
 * static helpers (http, register, authToken, conversionRequest, convert, post) are also called by
 * the servlet tests.
 */
package client;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The calling server's side of the PDF service: it registers with an RSA key pair, decrypts the
 * session id the service returns, builds the authtoken from it and asks for a conversion of a page
 * it serves itself. Uses only the JDK, so it runs with the source launcher:
 * <pre>java 002_service/src/test/java/client/PdfgClient.java [serviceUrl] [out.pdf] [webkit|pdfreactor]</pre>
 */
public class PdfgClient {
	/**
	 * One client shared by every request here and by the tests; the 10-second limit covers only
	 * connecting.
	 */
	public static final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

	public static void main(String[] args) throws Exception {
		// Missing arguments fall back to a local service URL, an output file in the working
		// directory and engine webkit.
		String service = args.length > 0 ? args[0] : "http://127.0.0.1:8080/";
		Path out = Path.of(args.length > 1 ? args[1] : "pdfg-client.pdf");
		String engine = args.length > 2 ? args[2] : "webkit";
		// Built once with the start time, so every fetch of /page.html returns the same body.
		String page = "<html><head><title>Calling server page</title></head><body>"
				+ "<h1>Invoice 4711</h1><p>Served by the calling server at " + java.time.LocalTime.now().withNano(0) + ".</p></body></html>";
		// Port 0 lets the system pick a free port; the real port is read back when the source URL
		// is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/page.html", ex -> {
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			// The length is the UTF-8 byte count, not the character count, so non-ASCII text would
			// still be framed correctly.
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		try {
			// The process id keeps concurrent runs on one machine from sharing a server id.
			String serverId = "client-" + ProcessHandle.current().pid();
			KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
			long sessionId = register(service, serverId, engine, keys);
			System.out.println("registered " + serverId + "; session id decrypted");
			String request = conversionRequest("http://127.0.0.1:" + server.getAddress().getPort() + "/page.html");
			HttpResponse<byte[]> r = convert(service, serverId, engine, authToken(serverId, sessionId), request);
			System.out.println("convert: HTTP " + r.statusCode() + " " + r.headers().firstValue("Content-Type").orElse(""));
			// On failure the body carries the service's message, printed as text before exiting
			// with status 1.
			if (r.statusCode() != 200) {
				System.out.println(new String(r.body(), StandardCharsets.UTF_8));
				System.exit(1);
			}
			Files.write(out, r.body());
			System.out.println("saved " + r.body().length + " bytes to " + out.toAbsolutePath());
			// Only the status is printed; nothing here checks it.
			r = convert(service, serverId, engine, "wrong-token", request);
			System.out.println("convert with a wrong authtoken: HTTP " + r.statusCode());
		} finally {
			// Runs even when register or convert throws, so the page server never outlives the
			// run.
			server.stop(0);
		}
	}

	/** Registers with the public key (Base64 X.509) and returns the decrypted session id. */
	public static long register(String service, String serverId, String engine, KeyPair keys) throws Exception {
		// LinkedHashMap keeps the form fields in the order they are put.
		Map<String, String> form = new LinkedHashMap<>();
		form.put("action", "register");
		form.put("serverid", serverId);
		form.put("engine", engine);
		// The public key's encoded form for RSA is X.509, sent as Base64 text.
		form.put("publickey", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
		HttpResponse<byte[]> r = post(service, form);
		// Checked before decrypting, so an error body is never handed to RSA.
		if (r.statusCode() != 200) {
			throw new IllegalStateException("register: HTTP " + r.statusCode());
		}
		return decryptSessionId(r.body(), keys.getPrivate());
	}

	/** The session id is a long, eight big-endian bytes, RSA-encrypted with the caller's public key. */
	static long decryptSessionId(byte[] encrypted, PrivateKey key) throws Exception {
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, key);
		// getLong reads the first eight decrypted bytes big-endian; bytes 00 00 00 00 00 00 00 2A
		// give 42.
		return ByteBuffer.wrap(rsa.doFinal(encrypted)).getLong();
	}

	/**
	 * Base64 of IV + AES/CBC/PKCS5Padding cipher text under the key made from the session id's
	 * decimal digits (UTF-8, padded with '#' or cut to 16 bytes).
	 */
	public static String authToken(String serverId, long sessionId) throws Exception {
		// copyOf cuts the digits to 16 bytes or pads them with zeros that the loop then turns into
		// '#'; sessionId 123456789 gives the key "123456789#######", and a 19-digit id keeps only
		// its first 16 digits.
		byte[] key = Arrays.copyOf(String.valueOf(sessionId).getBytes(StandardCharsets.UTF_8), 16);
		for (int i = String.valueOf(sessionId).length(); i < 16; i++) {
			key[i] = '#';
		}
		byte[] iv = new byte[16];
		// A fresh random IV per call, so two tokens for the same session differ; the receiver
		// takes it from the token's first 16 bytes.
		new SecureRandom().nextBytes(iv);
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		byte[] data = aes.doFinal(serverId.getBytes(StandardCharsets.UTF_8));
		// The token is the IV followed by the cipher text of the UTF-8 server id.
		byte[] token = Arrays.copyOf(iv, 16 + data.length);
		System.arraycopy(data, 0, token, 16, data.length);
		return Base64.getEncoder().encodeToString(token);
	}

	public static String conversionRequest(String sourceUrl) {
		// One Convert operation carrying only the SourceURL setting, with the URL placed in the
		// attribute as given.
		return "<PDFConversion><PDFOperation name='Convert'><Setting name='SourceURL' value='" + sourceUrl
				+ "'/></PDFOperation></PDFConversion>";
	}

	public static HttpResponse<byte[]> convert(String service, String serverId, String engine, String authToken,
			String request) throws Exception {
		Map<String, String> form = new LinkedHashMap<>();
		form.put("action", "convert");
		form.put("serverid", serverId);
		form.put("engine", engine);
		form.put("authtoken", authToken);
		form.put("conversionrequest", request);
		return post(service, form);
	}

	public static HttpResponse<byte[]> post(String service, Map<String, String> form) throws Exception {
		StringJoiner body = new StringJoiner("&");
		// Each value is URL-encoded as UTF-8; keys are sent unchanged, so they must already be
		// plain form names.
		form.forEach((k, v) -> body.add(k + "=" + URLEncoder.encode(v, StandardCharsets.UTF_8)));
		// The 120-second limit spans the whole exchange, including the conversion on the service
		// side.
		HttpRequest request = HttpRequest.newBuilder(URI.create(service)).timeout(Duration.ofSeconds(120))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
		// The body is kept as bytes because a successful reply is a binary PDF.
		return http.send(request, HttpResponse.BodyHandlers.ofByteArray());
	}
}
