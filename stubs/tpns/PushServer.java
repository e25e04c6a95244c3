package tpns;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Replacement for the camera push server (TPNS), which cannot be had: a small HTTP server on 127.0.0.1 that records
 * which push tokens are mapped to which camera UID. The start command (StartApp) and the tests start it and point
 * the app's setting "tpns_url" at url().
 * GET {url}mapping?uid=UID&amp;token=TOKEN maps the token to the camera and answers 200 "OK UID"; without both
 * parameters it answers 400.
 */
public class PushServer {
	private final HttpServer server;
	private final Map<String, Set<String>> tokens = new TreeMap<String, Set<String>>();

	/** Starts on a free port of 127.0.0.1. */
	public PushServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/tpns/mapping", this::mapping);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/tpns/";
	}

	/** @return camera UID to the tokens mapped to it */
	public synchronized Map<String, Set<String>> mappings() {
		return new TreeMap<String, Set<String>>(tokens);
	}

	public void stop() {
		server.stop(0);
	}

	private void mapping(HttpExchange exchange) throws IOException {
		Map<String, String> query = new TreeMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		String uid = query.get("uid"), token = query.get("token");
		String answer = "uid and token are required";
		if (uid != null && token != null) {
			synchronized (this) {
				tokens.computeIfAbsent(uid, k -> new TreeSet<String>()).add(token);
			}
			answer = "OK " + uid;
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(uid != null && token != null ? 200 : 400, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
