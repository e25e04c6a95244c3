package recorder;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Stand-in for the LAN cloud recorders (a device): simulated recorders that answer the app's JSON commands
 * on UDP port 12345 (jp.co.brivetor.util.Recorder) and serve their web page /smacam.shtml over HTTP behind
 * Basic auth. The settings file (stubs/recorder/recorders.properties describes it) says which recorders exist
 * and how they are set up; what the commands set is kept while the program runs. Each recorder takes its own
 * address of the network namespace it runs in (build/recorder-net.sh), never one of the machine's own.
 * Run: java -cp target/classes:gson.jar recorder.SimRecorder recorders.properties [name...]   (only the recorders named,
 * if any are; prints "ready" when up)
 */
public class SimRecorder {
	static final int PORT = 12345;

	/** What a recorder holds for one camera: the single recorder's one entry, or one of a multi recorder's. */
	static class Entry {
		String uid = "", pass = "", cloud = "", record = "0", alert = "0", recordmode;
		final Map<String, String> tokens = new LinkedHashMap<String, String>();
	}

	final String ip, model, mac, fwver, apiver, recordmode, webUser, webPassword;
	/** Cameras a multi recorder can hold, or -1 for a single recorder. */
	final int slots;
	final List<Entry> entries = new ArrayList<Entry>();
	DatagramSocket socket;

	SimRecorder(String name, Properties p) {
		ip = p.getProperty(name + ".ip");
		model = p.getProperty(name + ".model", "DB-WRT01-CR");
		mac = p.getProperty(name + ".mac", "02:00:00:00:00:00");
		fwver = p.getProperty(name + ".fwver", "v1.08.00");
		apiver = p.getProperty(name + ".apiver", "1");
		recordmode = p.getProperty(name + ".recordmode", "0");
		String[] web = p.getProperty(name + ".web", "admin:password").split(":", 2);
		webUser = web[0];
		webPassword = web[1];
		slots = Integer.parseInt(p.getProperty(name + ".slots", "-1"));
		for (String camera : p.getProperty(name + ".cameras", "").split(";")) {
			String[] f = (camera + ",,,,").split(",", -1);
			if (f[0].isEmpty() && slots >= 0) continue;
			Entry e = new Entry();
			e.uid = f[0];
			e.cloud = f[1];
			e.record = f[2].isEmpty() ? "0" : f[2];
			e.alert = f[3].isEmpty() ? "0" : f[3];
			entries.add(e);
			if (slots < 0) break;
		}
	}

	boolean isMulti() {
		return slots >= 0;
	}

	Entry find(String uid) {
		for (Entry e : entries) if (e.uid.equals(uid)) return e;
		return null;
	}

	/** The fields a search answer carries: the recorder's own, and those of one camera entry. */
	JsonObject describe(Entry e) {
		JsonObject o = new JsonObject();
		o.addProperty("model", model);
		o.addProperty("mac", mac);
		o.addProperty("ip", ip);
		o.addProperty("fwver", fwver);
		o.addProperty("apiver", apiver);
		o.addProperty("recordmode", e != null && e.recordmode != null ? e.recordmode : recordmode);
		o.addProperty("uid", e != null ? e.uid : "");
		o.addProperty("cloud", e != null ? e.cloud : "");
		o.addProperty("record", e != null ? e.record : "0");
		o.addProperty("alert", e != null ? e.alert : "0");
		if (isMulti()) o.addProperty("multi", String.valueOf(slots - entries.size()));
		return o;
	}

	/** Carries out one command; returns the answers to send back (none for a search that is not about it). */
	synchronized List<JsonObject> handle(JsonObject req) {
		String cmd = req.has("cmd") ? req.get("cmd").getAsString() : "";
		String uid = req.has("uid") ? req.get("uid").getAsString() : null;
		List<JsonObject> out = new ArrayList<JsonObject>();
		if (cmd.equals("SEARCH")) {
			out.add(describe(isMulti() ? null : entries.get(0)));
			return out;
		}
		if (cmd.equals("SEARCH_UID")) {
			Entry e = find(uid);
			if (isMulti() && e != null) out.add(describe(e));
			return out;
		}
		boolean forUid = cmd.endsWith("_UID");
		if (forUid) cmd = cmd.substring(0, cmd.length() - 4);
		Entry e = !isMulti() ? entries.get(0) : forUid || cmd.equals("SET_CONFIG") ? find(uid) : null;
		boolean ok = true;
		if (cmd.equals("SET_CONFIG")) {
			if (e == null && isMulti() && entries.size() < slots) entries.add(e = new Entry());
			if (e != null) {
				e.uid = uid;
				e.pass = req.has("pass") ? req.get("pass").getAsString() : "";
				for (String key : new String[] { "googletoken", "googlerefresh", "dropboxtoken", "dropboxrefresh" })
					if (req.has(key)) e.tokens.put(key, req.get(key).getAsString());
				if (req.has("recordmode")) e.recordmode = req.get("recordmode").getAsString();
			}
			ok = e != null;
		} else if (e == null) {
			ok = false;
		} else if (cmd.equals("START_ALERT") || cmd.equals("STOP_ALERT")) {
			e.alert = cmd.startsWith("START") ? "1" : "0";
		} else if (cmd.equals("START_RECORDING")) {
			e.cloud = req.has("cloud") ? req.get("cloud").getAsString() : e.cloud;
			e.record = e.cloud.equals("google") ? "1" : e.cloud.equals("dropbox") ? "2" : "0";
		} else if (cmd.equals("STOP_RECORDING")) {
			e.record = "0";
		} else if (cmd.equals("RESET_CONFIG")) {
			entries.remove(e);
			if (!isMulti()) entries.add(new Entry());
		} else {
			ok = false;
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("cmd", req.get("cmd").getAsString());
		answer.addProperty("result", ok ? "OK" : "NG");
		out.add(answer);
		return out;
	}

	/** The recorder's web page: its cameras and free places. */
	synchronized String page() {
		StringBuilder b = new StringBuilder("<html><head><title>" + model + " " + mac + "</title></head><body>");
		b.append("<h1>").append(model).append("</h1><p>Firmware ").append(fwver).append("</p><ul>");
		for (Entry e : entries) if (!e.uid.isEmpty())
			b.append("<li>").append(e.uid).append(" cloud=").append(e.cloud).append(" record=").append(e.record)
					.append(" alert=").append(e.alert).append("</li>");
		b.append("</ul>");
		if (isMulti()) b.append("<p>Free places: ").append(slots - entries.size()).append("</p>");
		return b.append("</body></html>").toString();
	}

	/** Answers come after a short while, as from the device: the app starts listening on 12345 once it has sent. */
	static void answer(DatagramSocket from, InetAddress to, List<JsonObject> answers) throws IOException, InterruptedException {
		if (answers.isEmpty()) return;
		Thread.sleep(300);
		for (JsonObject a : answers) {
			byte[] data = a.toString().getBytes(StandardCharsets.UTF_8);
			from.send(new DatagramPacket(data, data.length, to, PORT));
		}
	}

	/** Receives on one socket: a recorder's own address, or the broadcast address that all of them hear. */
	static void serve(final DatagramSocket socket, final List<SimRecorder> recorders) {
		new Thread(new Runnable() {
			public void run() {
				byte[] buf = new byte[2048];
				while (true) {
					try {
						DatagramPacket p = new DatagramPacket(buf, buf.length);
						socket.receive(p);
						JsonObject req = JsonParser.parseString(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8)).getAsJsonObject();
						System.out.println(socket.getLocalAddress().getHostAddress() + " <- " + req.get("cmd") + " from " + p.getAddress().getHostAddress());
						for (SimRecorder r : recorders) answer(r.socket, p.getAddress(), r.handle(req));
					} catch (Exception e) {
						System.out.println("recorder: " + e);
					}
				}
			}
		}).start();
	}

	public static void main(String[] args) throws Exception {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(args[0])) {
			p.load(in);
		}
		Set<String> names = new LinkedHashSet<String>();
		for (String key : p.stringPropertyNames()) if (key.endsWith(".ip")) names.add(key.substring(0, key.length() - 3));
		if (args.length > 1) names.retainAll(Arrays.asList(args).subList(1, args.length));
		Map<InetAddress, List<SimRecorder>> byBroadcast = new LinkedHashMap<InetAddress, List<SimRecorder>>();
		for (String name : names) {
			final SimRecorder r = new SimRecorder(name, p);
			InetAddress address = InetAddress.getByName(r.ip);
			r.socket = new DatagramSocket(new InetSocketAddress(address, PORT));
			List<SimRecorder> self = new ArrayList<SimRecorder>();
			self.add(r);
			serve(r.socket, self);
			for (InterfaceAddress ia : NetworkInterface.getByInetAddress(address).getInterfaceAddresses())
				if (address.equals(ia.getAddress()) && ia.getBroadcast() != null) {
					if (!byBroadcast.containsKey(ia.getBroadcast())) byBroadcast.put(ia.getBroadcast(), new ArrayList<SimRecorder>());
					byBroadcast.get(ia.getBroadcast()).add(r);
				}
			HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 0);
			HttpContext page = http.createContext("/smacam.shtml", exchange -> {
				byte[] body = r.page().getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			});
			page.setAuthenticator(new BasicAuthenticator(r.model) {
				@Override
				public boolean checkCredentials(String user, String password) {
					return r.webUser.equals(user) && r.webPassword.equals(password);
				}
			});
			http.start();
			System.out.println(r.model + " " + r.fwver + " at " + r.ip + (r.isMulti() ? " (multi, " + r.slots + " places)" : ""));
		}
		for (Map.Entry<InetAddress, List<SimRecorder>> b : byBroadcast.entrySet())
			serve(new DatagramSocket(new InetSocketAddress(b.getKey(), PORT)), b.getValue());
		System.out.println("ready");
	}
}
