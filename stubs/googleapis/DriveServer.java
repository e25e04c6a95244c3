/*
 * Requests go auth, then token, then drive: only an access token returned by the token endpoint
 * opens the file endpoints, and each code is spent on its first use.
 */
package googleapis;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Local replacement for Google's Drive v3 and OAuth 2.0 servers, which cannot be had here. It serves a folder
 * tree on 127.0.0.1 as a Drive: folders are Drive folders, .mp4 files video/mp4, a file's id is its path
 * relative to the tree in hex, the tree itself is "root".
 * - GET /drive/v3/files?q=...: files.list for the terms the app writes (mimeType, name, trashed, 'id' in
 *   parents, with and/or/parentheses); GET [/download]/drive/v3/files/{id}?alt=media: files.get. Both need a Bearer token
 *   this server issued.
 * - GET /o/oauth2/auth: issues a code and redirects to redirect_uri?code=..., or for urn:ietf:wg:oauth:2.0:oob
 *   to /o/oauth2/approval, whose title is "Success code=...". POST /o/oauth2/token: access and refresh tokens
 *   for a code (grant_type authorization_code), once per code.
 * {@link #start} points the app's settings google.drive and google.oauth (system properties) at it.
 */
public class DriveServer {
	private static final String FOLDER = "application/vnd.google-apps.folder";
	private static final Pattern TERMS = Pattern.compile("\\(|\\)|\\band\\b|\\bor\\b|'((?:[^'\\\\]|\\\\.)*)'\\s+in\\s+parents|(\\w+)\\s*=\\s*(?:'((?:[^'\\\\]|\\\\.)*)'|(\\w+))");
	private final File root;
	private final HttpServer server;
	private final Map<String, String> codes = new ConcurrentHashMap<>();
	private final Set<String> issued = ConcurrentHashMap.newKeySet();

	private DriveServer(File root) throws IOException {
		this.root = root.getAbsoluteFile();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/drive/v3/files", this::drive);
		server.createContext("/download/drive/v3/files", this::drive);
		server.createContext("/o/oauth2/", this::oauth);
		server.start();
	}

	/** Serves the folder tree on a free port and points the app's Drive and OAuth settings at it. */
	public static DriveServer start(File root) throws IOException {
		DriveServer s = new DriveServer(root);
		System.setProperty("google.drive", s.url() + "/");
		System.setProperty("google.oauth", s.url());
		return s;
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void drive(HttpExchange x) throws IOException {
		String auth = x.getRequestHeaders().getFirst("Authorization");
		// Issued tokens are accepted for as long as the server runs, unlike Google, whose access
		// tokens expire after the stated expires_in.
		if (auth == null || !issued.contains(auth.replaceFirst("^Bearer ", ""))) {
			send(x, 401, "application/json", "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\"}}");
			return;
		}
		Map<String, String> q = params(x.getRequestURI().getRawQuery());
		String path = x.getRequestURI().getPath().replaceFirst("^/download", "");
		if (path.startsWith("/drive/v3/files/")) {
			File f = file(path.substring("/drive/v3/files/".length()));
			// Without alt=media a file id gives 404 here, whereas Drive answers files.get with the
			// file's metadata.
			if (!"media".equals(q.get("alt")) || f == null || !f.isFile()) send(x, 404, "application/json", "{\"error\":{\"code\":404}}");
			else send(x, 200, "video/mp4", Files.readAllBytes(f.toPath()));
			return;
		}
		List<Map<String, Object>> found = new ArrayList<>();
		try {
			list(root, terms(q.getOrDefault("q", "")), found);
		} catch (RuntimeException e) {
			send(x, 400, "application/json", "{\"error\":{\"code\":400,\"message\":\"Invalid Value\"}}");
			return;
		}
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("kind", "drive#fileList");
		// All matches come in one response with no nextPageToken, unlike Drive, which pages
		// files.list results.
		body.put("files", found);
		send(x, 200, "application/json", new Gson().toJson(body));
	}

	/** The query's terms, operators and parentheses in order. */
	private static List<MatchResult> terms(String query) {
		List<MatchResult> out = new ArrayList<>();
		Matcher m = TERMS.matcher(query);
		int at = 0;
		for (; m.find(); at = m.end()) {
			if (!query.substring(at, m.start()).trim().isEmpty()) throw new IllegalArgumentException(query);
			out.add(m.toMatchResult());
		}
		if (!query.substring(at).trim().isEmpty()) throw new IllegalArgumentException(query);
		return out;
	}

	private void list(File dir, List<MatchResult> query, List<Map<String, Object>> found) {
		File[] children = dir.listFiles();
		if (children == null) return;
		for (File f : children) {
			Deque<MatchResult> t = new ArrayDeque<>(query);
			boolean match = t.isEmpty() || or(t, f);
			if (!t.isEmpty()) throw new IllegalArgumentException("unbalanced query");
			if (match) {
				Map<String, Object> item = new LinkedHashMap<>();
				item.put("kind", "drive#file");
				item.put("id", id(f));
				item.put("name", f.getName());
				item.put("mimeType", mimeType(f));
				item.put("parents", Collections.singletonList(id(dir)));
				found.add(item);
			}
			if (f.isDirectory()) list(f, query, found);
		}
	}

	private boolean or(Deque<MatchResult> t, File f) {
		boolean v = and(t, f);
		while (!t.isEmpty() && t.peek().group().equals("or")) {
			t.poll();
			v |= and(t, f);
		}
		return v;
	}

	private boolean and(Deque<MatchResult> t, File f) {
		boolean v = term(t, f);
		while (!t.isEmpty() && t.peek().group().equals("and")) {
			t.poll();
			v &= term(t, f);
		}
		return v;
	}

	private boolean term(Deque<MatchResult> t, File f) {
		MatchResult m = t.poll();
		if (m.group().equals("(")) {
			boolean v = or(t, f);
			if (t.isEmpty() || !t.poll().group().equals(")")) throw new IllegalArgumentException("missing )");
			return v;
		}
		if (m.group(1) != null) return m.group(1).equals(id(f.getParentFile()));
		if (m.group(2) == null) throw new IllegalArgumentException(m.group());
		String value = m.group(3) != null ? m.group(3).replaceAll("\\\\(.)", "$1") : m.group(4);
		switch (m.group(2)) {
			case "name": return f.getName().equals(value);
			case "mimeType": return mimeType(f).equals(value);
			// Every file counts as not trashed, so trashed=true never matches, while Drive matches
			// the files in its trash.
			case "trashed": return "false".equals(value);
			default: throw new IllegalArgumentException(m.group(2));
		}
	}

	private void oauth(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		if (path.equals("/o/oauth2/auth")) {
			Map<String, String> q = params(x.getRequestURI().getRawQuery());
			String redirect = q.get("redirect_uri");
			if (!"code".equals(q.get("response_type")) || q.get("client_id") == null || redirect == null) {
				send(x, 400, "text/html", "<html><head><title>Error 400: invalid_request</title></head></html>");
				return;
			}
			String code = UUID.randomUUID().toString();
			codes.put(code, q.get("client_id"));
			x.getResponseHeaders().add("Location", redirect.equals("urn:ietf:wg:oauth:2.0:oob") ? "/o/oauth2/approval?code=" + code
					: redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
			send(x, 302, "text/html", "");
		} else if (path.equals("/o/oauth2/approval")) {
			String code = params(x.getRequestURI().getRawQuery()).get("code");
			send(x, 200, "text/html", "<html><head><title>Success code=" + code + "</title></head><body>Please copy this code, switch to your application and paste it there.</body></html>");
		} else if (path.equals("/o/oauth2/token") && x.getRequestMethod().equals("POST")) {
			Map<String, String> form = params(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String code = form.get("code");
			String client = code == null ? null : codes.remove(code);
			// Only grant_type authorization_code is accepted, while Google's token endpoint also
			// exchanges a refresh_token, which this server never honours.
			if (!"authorization_code".equals(form.get("grant_type")) || client == null || !client.equals(form.get("client_id"))) {
				send(x, 400, "application/json", "{\"error\":\"invalid_grant\"}");
				return;
			}
			Map<String, Object> body = new LinkedHashMap<>();
			body.put("access_token", "ya29." + UUID.randomUUID());
			body.put("expires_in", 3599);
			body.put("refresh_token", "1//" + UUID.randomUUID());
			body.put("token_type", "Bearer");
			issued.add((String) body.get("access_token"));
			send(x, 200, "application/json", new Gson().toJson(body));
		} else {
			send(x, 404, "text/html", "");
		}
	}

	private String id(File f) {
		if (f.equals(root)) return "root";
		StringBuilder sb = new StringBuilder();
		for (byte b : root.toPath().relativize(f.toPath()).toString().getBytes(StandardCharsets.UTF_8)) sb.append(String.format("%02x", b));
		return sb.toString();
	}

	private File file(String id) {
		if (!id.matches("([0-9a-f]{2})+")) return null;
		byte[] b = new byte[id.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(id.substring(2 * i, 2 * i + 2), 16);
		File f = new File(root, new String(b, StandardCharsets.UTF_8));
		return f.toPath().normalize().startsWith(root.toPath().normalize()) ? f : null;
	}

	private static String mimeType(File f) {
		return f.isDirectory() ? FOLDER : f.getName().endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
	}

	private static Map<String, String> params(String raw) {
		Map<String, String> out = new HashMap<>();
		if (raw != null) for (String kv : raw.split("&")) {
			int eq = kv.indexOf('=');
			if (eq > 0) out.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return out;
	}

	private static void send(HttpExchange x, int status, String type, String body) throws IOException {
		send(x, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
		x.getResponseHeaders().add("Content-Type", type);
		x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(body);
		}
	}
}
