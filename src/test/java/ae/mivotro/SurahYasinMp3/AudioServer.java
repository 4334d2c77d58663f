/*
 * Serves fixed-size fake audio for tests from a local HttpServer. The constructor binds a free
 * loopback port, installs one handler for every path and starts serving on a cached thread pool.
 * url builds addresses against the port actually bound. stop ends both the server and its pool, so
 * call it when a test is done.
 */
package ae.mivotro.SurahYasinMp3;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A test's own HTTP server on 127.0.0.1 that answers every path with LENGTH bytes of audio: paths
 * under /slow come 1000 bytes every 200 ms, and paths ending in .html are sent as an HTML page.
 */
final class AudioServer {
    /**
     * The handler writes 1000-byte chunks, so 20 chunks fill this declared length exactly; under
     * /slow, 20 × 200 ms makes one response take about four seconds.
     */
    static final int LENGTH = 20000;

    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final HttpServer server;

    AudioServer() throws IOException {
        // Port 0 lets the system pick any free port, so tests never clash over one; url reads the
        // chosen port back.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.setExecutor(this.pool);
        this.server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                boolean html = exchange.getRequestURI().getPath().endsWith(".html");
                boolean slow = exchange.getRequestURI().getPath().startsWith("/slow");
                exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
                // A fixed length, rather than chunked encoding, gives clients a Content-Length of
                // 20000 before any body arrives.
                exchange.sendResponseHeaders(200, LENGTH);
                try (OutputStream out = exchange.getResponseBody()) {
                    byte[] chunk = new byte[1000];
                    for (int i = 0; i < LENGTH; i += chunk.length) {
                        out.write(chunk);
                        out.flush();
                        // The pause after each flush lets a test act in the middle of a response.
                        if (slow) Thread.sleep(200);
                    }
                } catch (IOException | InterruptedException e) {
                    // the client went away
                }
            }
        });
        this.server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + path;
    }

    void stop() {
        // A delay of 0 closes at once without waiting for open exchanges; shutdownNow then
        // interrupts slow handlers mid-sleep, which end in the catch.
        this.server.stop(0);
        this.pool.shutdownNow();
    }
}
