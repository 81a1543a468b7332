/* Stand-in for the app's own server (its address is not in the code; R.string.apiUrlPrefix points here):
   a small HTTP server on this machine's loopback address that accepts what the app posts under /api/
   (error reports, feedback, purchase reports, the settings job) and stores each request, in memory and as a
   file, where a run or a test can read it. It answers 200 with an empty body and sends nothing back. */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class AppServer {
    /** One request the app sent: the part of the path after /api/, its content type and body. */
    public static final class Received {
        public final String kind;
        public final String contentType;
        public final String userAgent;
        public final String body;

        Received(String kind, String contentType, String userAgent, String body) {
            this.kind = kind;
            this.contentType = contentType;
            this.userAgent = userAgent;
            this.body = body;
        }

        @Override
        public String toString() {
            return kind + " (" + contentType + ", " + userAgent + ")\n" + body;
        }
    }

    private final HttpServer server;
    private final File dir;
    private final List<Received> received = new ArrayList<>();

    private AppServer(int port, File dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    /**
     * Starts the server on the loopback address; port 0 takes a free port. With a folder, each
     * request is also written there as &lt;number&gt;-&lt;kind&gt;.txt.
     */
    public static AppServer start(int port, File dir) throws IOException {
        if (dir != null) {
            dir.mkdirs();
        }
        return new AppServer(port, dir);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value for R.string.apiUrlPrefix / AppFlags.apiUrlPrefix. */
    public String getUrlPrefix() {
        return "http://127.0.0.1:" + getPort() + "/api/";
    }

    public synchronized List<Received> received() {
        return new ArrayList<>(received);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String kind = exchange.getRequestURI().getPath().substring("/api/".length());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                body.write(buffer, 0, n);
            }
        }
        Received r = new Received(kind, exchange.getRequestHeaders().getFirst("Content-Type"),
                exchange.getRequestHeaders().getFirst("User-Agent"), body.toString("UTF-8"));
        int number;
        synchronized (this) {
            received.add(r);
            number = received.size();
        }
        if (dir != null) {
            String name = number + "-" + kind.replaceAll("[^A-Za-z0-9_.-]", "_") + ".txt";
            try (OutputStream out = new FileOutputStream(new File(dir, name))) {
                out.write(r.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    /**
     * Runs the server until stopped: port from the property appserver.port (8765, the port of
     * R.string.apiUrlPrefix), requests stored in the folder appserver.dir (target/appserver).
     */
    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("appserver.port", 8765);
        File dir = new File(System.getProperty("appserver.dir", "target/appserver"));
        AppServer server = start(port, dir);
        System.out.println("App server on " + server.getUrlPrefix() + ", storing requests in " + dir.getAbsolutePath());
    }
}
