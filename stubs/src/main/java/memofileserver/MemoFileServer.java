// Stand-in for the memo file server MemoActivity talks to (the maker's server can't be had): a small HTTP
// server on 127.0.0.1 (JDK com.sun.net.httpserver) that does the protocol's four steps for real.
//   GET  /getServiceURI                     -> {"createSessionURI", "attachmentUploadURI"} (templates with
//                                              __SMARTCAM_ID__, __ATTACHMENT_TYPE__, __CONTENT_TYPE__)
//   GET  /createSession?smartCamID=<device> -> {"smartCamID": <session id>}
//   POST /upload?smartCamID=<session>&attachmentType=..&contentType=..  (multipart, part "data")
//                                           -> {"contentType", "contentLength", "downloadURI"}
//   GET  /download/<n>/<file name>          -> the stored file
// Uploads are stored in a temporary folder. An unknown session gets 403, a request without a "data" part
// 400, a file over the size limit 413. Only the JDK is used, so it starts on its own:
//   java stubs/src/main/java/memofileserver/MemoFileServer.java [port, default 8888]
package memofileserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class MemoFileServer {
	private final HttpServer server;
	private final File folder;
	private final long maxContentLength;
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	private final Map<String, File> files = new ConcurrentHashMap<String, File>();
	private final Map<String, String> contentTypes = new ConcurrentHashMap<String, String>();
	private final AtomicLong sequence = new AtomicLong();

	/**
	 * A server on 127.0.0.1:port (0 = a free port) taking files of up to maxContentLength bytes.
	 */
	public MemoFileServer(int port, long maxContentLength) throws IOException {
		this.maxContentLength = maxContentLength;
		folder = Files.createTempDirectory("memo-files").toFile();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/getServiceURI", exchange -> {
			String base = base(exchange);
			reply(exchange, 200, json("createSessionURI", base + "/createSession?smartCamID=__SMARTCAM_ID__",
					"attachmentUploadURI", base + "/upload?smartCamID=__SMARTCAM_ID__&attachmentType=__ATTACHMENT_TYPE__&contentType=__CONTENT_TYPE__"));
		});
		server.createContext("/createSession", exchange -> {
			String session = UUID.randomUUID().toString();
			sessions.put(session, String.valueOf(query(exchange).get("smartCamID")));
			reply(exchange, 200, json("smartCamID", session));
		});
		server.createContext("/upload", this::upload);
		server.createContext("/download/", this::download);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public File getFolder() {
		return folder;
	}

	/**
	 * The address for MemoActivity's pref MEMO_SERVICE_URI.
	 */
	public String getServiceURI() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/getServiceURI";
	}

	private void upload(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange);
		byte[] body = exchange.getRequestBody().readAllBytes();
		if (!"POST".equals(exchange.getRequestMethod()) || !sessions.containsKey(String.valueOf(query.get("smartCamID")))) {
			reply(exchange, 403, json("error", "no session"));
			return;
		}
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		int b = contentType == null ? -1 : contentType.indexOf("boundary=");
		byte[] data = null;
		String fileName = null;
		if (b >= 0) {
			byte[] boundary = ("--" + contentType.substring(b + 9).split(";")[0].replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
			for (int start = indexOf(body, boundary, 0); start >= 0 && data == null; ) {
				int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
				int next = indexOf(body, boundary, headersEnd + 4);
				if (headersEnd < 0 || next < 0) break;
				String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
				if (headers.contains("name=\"data\"")) {
					int f = headers.indexOf("filename=\"");
					fileName = f < 0 ? "memo" : headers.substring(f + 10, headers.indexOf('"', f + 10));
					data = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2); // less the CRLF before the boundary
				}
				start = next;
			}
		}
		if (data == null) {
			reply(exchange, 400, json("error", "no data part"));
			return;
		}
		if (data.length > maxContentLength) {
			reply(exchange, 413, json("error", "file too large"));
			return;
		}
		String id = String.valueOf(sequence.incrementAndGet());
		File file = new File(new File(folder, id), new File(fileName).getName());
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		files.put(id, file);
		contentTypes.put(id, String.valueOf(query.get("contentType")));
		String downloadURI = base(exchange) + "/download/" + id + "/" + URLEncoder.encode(file.getName(), "UTF-8").replace("+", "%20");
		reply(exchange, 200, "{\"contentType\":" + quote(contentTypes.get(id)) + ",\"contentLength\":" + data.length
				+ ",\"downloadURI\":" + quote(downloadURI) + "}");
	}

	private void download(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().substring("/download/".length()).split("/");
		File file = path.length == 2 ? files.get(path[0]) : null;
		if (file == null || !file.getName().equals(path[1])) {
			reply(exchange, 404, json("error", "no such file"));
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", contentTypes.get(path[0]));
		exchange.sendResponseHeaders(200, file.length());
		try (OutputStream out = exchange.getResponseBody()) {
			Files.copy(file.toPath(), out);
		}
	}

	private static String base(HttpExchange exchange) {
		return "http://" + exchange.getRequestHeaders().getFirst("Host");
	}

	/**
	 * The query's values as sent (MemoActivity puts the content type in unencoded).
	 */
	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) query.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		return query;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j]) j++;
			if (j == pattern.length) return i;
		}
		return -1;
	}

	private static String json(String... keysAndValues) {
		StringBuilder json = new StringBuilder("{");
		for (int i = 0; i < keysAndValues.length; i += 2)
			json.append(i == 0 ? "" : ",").append(quote(keysAndValues[i])).append(':').append(quote(keysAndValues[i + 1]));
		return json.append('}').toString();
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void reply(HttpExchange exchange, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		MemoFileServer memoFileServer = new MemoFileServer(args.length > 0 ? Integer.parseInt(args[0]) : 8888, 30 * 1024 * 1024L);
		memoFileServer.start();
		System.out.println("Memo file server: " + memoFileServer.getServiceURI() + ", files in " + memoFileServer.getFolder());
	}
}
