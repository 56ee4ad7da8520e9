// Stand-in for the university's server, and for the customer-list and time-check servers, that the app
// talks to. It listens as an HTTP proxy: plain http arrives as absolute-URI requests, https arrives
// through CONNECT and is answered with the stand-in certificate from a PKCS12 keystore.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import com.google.gson.JsonObject;

public final class StubServer {
    public static final int DEFAULT_PORT = 18480;
    private static StubServer running;

    private final ServerSocket socket;
    private SSLContext ssl;

    private StubServer(ServerSocket socket) {
        this.socket = socket;
    }

    /**
     * Starts the server on 127.0.0.1:port with a daemon accept thread. Returns the running instance if this
     * class already started one; returns null (without failing) if the port is already bound elsewhere.
     */
    public static synchronized StubServer start(int port) {
        if (running != null) {
            return running;
        }
        Api.ensureLoaded();
        ServerSocket ss;
        try {
            ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            System.err.println("stub server: 127.0.0.1:" + port + " is in use (" + e.getMessage() + ")");
            return null;
        }
        running = new StubServer(ss);
        Thread t = new Thread(running::acceptLoop, "stub-server-accept");
        t.setDaemon(true);
        t.start();
        return running;
    }

    /** Reloads data.json (and the key settings), dropping all tokens, attendance and objections. */
    public static synchronized void reset() {
        Api.reset();
    }

    /** The in-memory state as JSON: {"customers": [...], "objections": [...], "feedback": [...]}. */
    public static String dump() {
        return Api.dump();
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void stop() {
        synchronized (StubServer.class) {
            if (running == this) {
                running = null;
            }
        }
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        if (System.getProperty("stub.log") == null) {
            System.setProperty("stub.log", "true");
        }
        if (start(port) == null) {
            System.exit(1);
        }
        System.out.println("stub server listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                Thread t = new Thread(() -> serve(s), "stub-server-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    System.err.println("stub server: accept failed: " + e);
                }
            }
        }
    }

    private void serve(Socket s) {
        try (s) {
            s.setSoTimeout(30000);
            Request req = Request.read(s.getInputStream());
            if (req == null) {
                return;
            }
            if (req.method.equals("CONNECT")) {
                OutputStream out = s.getOutputStream();
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                String host = req.target.replaceFirst(":443$", "");
                try (SSLSocket tls = (SSLSocket) sslContext().getSocketFactory()
                        .createSocket(s, host, s.getPort(), true)) {
                    tls.setUseClientMode(false);
                    tls.startHandshake();
                    Request inner = Request.read(tls.getInputStream());
                    if (inner != null) {
                        host = inner.headers.getOrDefault("host", host).replaceFirst(":443$", "");
                        answer(tls.getOutputStream(), inner, "https://" + host + inner.target);
                    }
                }
            } else if (req.target.startsWith("http://") || req.target.startsWith("https://")) {
                answer(s.getOutputStream(), req, req.target);
            } else {
                String host = req.headers.getOrDefault("host", "localhost").replaceFirst(":80$", "");
                answer(s.getOutputStream(), req, "http://" + host + req.target);
            }
        } catch (Exception e) {
            System.err.println("stub server: connection failed: " + e);
        }
    }

    private static void answer(OutputStream out, Request req, String url) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        int q = url.indexOf('?');
        if (q >= 0) {
            parseForm(url.substring(q + 1), form);
            url = url.substring(0, q);
        }
        parseForm(new String(req.body, StandardCharsets.UTF_8), form);
        int status = 200;
        JsonObject json;
        try {
            json = Api.handle(url, form);
            if (json == null) {
                status = 404;
                json = Api.error("error.api.system_err");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            json = Api.error("error.api.system_err");
        }
        if (Boolean.getBoolean("stub.log")) {
            System.err.println("stub server: " + req.method + " " + url + " " + form + " -> " + status + " " + json);
        }
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        String reason = status == 200 ? "OK" : status == 404 ? "Not Found" : "Internal Server Error";
        String head = "HTTP/1.1 " + status + " " + reason + "\r\n"
                + "Content-Type: application/json; charset=UTF-8\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static void parseForm(String text, Map<String, String> into) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int i = pair.indexOf('=');
            String key = i < 0 ? pair : pair.substring(0, i);
            String value = i < 0 ? "" : pair.substring(i + 1);
            try {
                into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                into.put(key, value);
            }
        }
    }

    private synchronized SSLContext sslContext() throws Exception {
        if (ssl == null) {
            String path = System.getProperty("stub.keystore", "target/stub-tls/stub-keystore.p12");
            char[] password = System.getProperty("stub.keystore.password", "changeit").toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(path)) {
                ks.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(ks, password);
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(kmf.getKeyManagers(), null, null);
            ssl = context;
        }
        return ssl;
    }

    /** One HTTP/1.1 request: request line, headers (lower-case names) and a Content-Length body. */
    private static final class Request {
        String method;
        String target;
        final Map<String, String> headers = new HashMap<>();
        byte[] body;

        static Request read(InputStream in) throws IOException {
            String line = readLine(in);
            if (line == null || line.isEmpty()) {
                return null;
            }
            String[] parts = line.split(" ");
            if (parts.length < 2) {
                return null;
            }
            Request r = new Request();
            r.method = parts[0].toUpperCase(Locale.ROOT);
            r.target = parts[1];
            for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                int i = h.indexOf(':');
                if (i > 0) {
                    r.headers.put(h.substring(0, i).trim().toLowerCase(Locale.ROOT), h.substring(i + 1).trim());
                }
            }
            int length = 0;
            try {
                length = Integer.parseInt(r.headers.getOrDefault("content-length", "0"));
            } catch (NumberFormatException ignored) {
                // treated as no body
            }
            r.body = in.readNBytes(Math.max(0, length));
            return r;
        }

        /** Reads one line byte by byte, so that nothing after the headers is consumed (CONNECT hands over). */
        private static String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1 && c != '\n') {
                if (c != '\r') {
                    buf.write(c);
                }
            }
            if (c == -1 && buf.size() == 0) {
                return null;
            }
            return buf.toString(StandardCharsets.ISO_8859_1);
        }
    }
}
