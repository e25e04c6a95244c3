// Stand-in for outside servers, written for this app from its callers: the vendor's update and news servers
// (FirmInfoAsyncTask, NewsInfoAsyncTask, the firmware download) and the web server of each simulated camera
// (RebootCommandAsyncTask, FirmUpAsyncTask), all on 127.0.0.1, on JDK's com.sun.net.httpserver.
package com.tutk.IOTC;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.Properties;
import java.util.regex.Pattern;

public final class SimHttp {
    private static HttpServer updates;

    private SimHttp() {
    }

    // The update and news server, from a properties file (null: updates/updates.properties beside this class) and
    // the files beside it, on the port (0: a free one). Returns its origin, http://127.0.0.1:<port>.
    public static synchronized String start(String file, int port) throws IOException {
        stop();
        URL base = file != null ? new File(file).toURI().toURL() : SimHttp.class.getResource("updates/updates.properties");
        Properties p = new Properties();
        try (InputStream in = base.openStream()) {
            p.load(new InputStreamReader(in, UTF_8));
        }
        HttpServer s = bind(port);
        String origin = "http://127.0.0.1:" + s.getAddress().getPort();
        s.createContext("/", x -> {
            String path = x.getRequestURI().getPath(), type = "text/xml";
            byte[] body = null;
            try {
                // <model>=<version> <firmware file>: /update/<model>/app/<model>.xml; news=<version> <page>: /smacame/news/news-smacame.xml
                for (String key : p.stringPropertyNames()) {
                    String[] v = p.getProperty(key).trim().split("\\s+");
                    String dir = key.equals("news") ? "/smacame/news/" : "/update/" + key + "/app/";
                    String xml = dir + (key.equals("news") ? "news-smacame.xml" : key + ".xml");
                    if (!path.equals(xml) && !path.equals(dir + v[1])) continue;
                    byte[] f = read(new URL(base, v[1]));
                    if (path.equals(xml)) {
                        body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<planex><product><version>" + v[0] + "</version><url>"
                                + origin + dir + v[1] + "</url><checksum>" + Sim.md5(f) + "</checksum></product></planex>\n").getBytes(UTF_8);
                    } else {
                        body = f;
                        type = v[1].endsWith(".html") ? "text/html" : "application/octet-stream";
                    }
                }
            } catch (Exception e) {
                body = null;
            }
            send(x, body != null ? 200 : 404, body != null ? type : "text/html", body);
        });
        s.start();
        updates = s;
        return origin;
    }

    public static synchronized void stop() {
        if (updates != null) updates.stop(0);
        updates = null;
    }

    // The camera's web server: Basic auth admin / password (CS-QV60F: its security code, on the code's port 8080 where
    // it can be had); / answers, /goform/SystemCommand command=reboot restarts the camera, /goform/fw_upload (field
    // filename) and /cgi-bin/update.cgi (field upfile) take a firmware file. Returns the port.
    static int camera(Sim sim) throws IOException {
        boolean qv60f = sim.model.equals("CS-QV60F");
        HttpServer s;
        try {
            s = bind(qv60f ? 8080 : 0);
        } catch (IOException e) {
            s = bind(0);
        }
        s.createContext("/", x -> {
            String path = x.getRequestURI().getPath(), auth = x.getRequestHeaders().getFirst("Authorization");
            byte[] in = x.getRequestBody().readAllBytes();
            String user = auth == null || !auth.startsWith("Basic ") ? "" : new String(Base64.getDecoder().decode(
                    auth.substring(6).trim().replace('-', '+').replace('_', '/')), UTF_8);
            int code = 200;
            if (!user.equals("admin:" + (qv60f ? sim.code : "password"))) {
                x.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"camera\"");
                code = 401;
            } else if (path.equals("/goform/SystemCommand")) {
                if (URLDecoder.decode(new String(in, UTF_8), "UTF-8").contains("command=reboot")) sim.reboot(sim.version);
            } else if (path.equals("/goform/fw_upload") || path.equals("/cgi-bin/update.cgi")) {
                byte[] f = part(x.getRequestHeaders().getFirst("Content-Type"), in, path.startsWith("/goform") ? "filename" : "upfile");
                int v = sim.firmwareVersion(f);
                if (v < 0) code = 400;
                else sim.reboot(v);
            } else if (!path.equals("/")) {
                code = 404;
            }
            send(x, code, "text/html", ("<html><body>" + code + "</body></html>").getBytes(UTF_8));
        });
        s.start();
        return s.getAddress().getPort();
    }

    // The content of the multipart/form-data part with the given field name.
    private static byte[] part(String type, byte[] body, String field) {
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) return null;
        String all = new String(body, ISO_8859_1), boundary = "--" + type.substring(b + 9).replace("\"", "").trim();
        for (String p : all.split(Pattern.quote(boundary))) {
            int head = p.indexOf("\r\n\r\n");
            if (head < 0 || !p.substring(0, head).contains("name=\"" + field + "\"")) continue;
            String content = p.substring(head + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            return content.getBytes(ISO_8859_1);
        }
        return null;
    }

    private static HttpServer bind(int port) throws IOException {
        return HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    }

    private static byte[] read(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        }
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        byte[] b = body != null ? body : ("<html><body>" + code + "</body></html>").getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(b);
        }
    }
}
