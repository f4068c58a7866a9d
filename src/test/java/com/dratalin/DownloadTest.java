package com.dratalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.velreren.engine.core.base.ResourceManager;
import com.velreren.engine.core.base.Sprite;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import org.junit.Test;

/**
 * Example of downloadData, which nothing in the game calls: it fetches the resource pack
 * http://test.example/14.bw and feeds its sections (21, 10, 12, 16, 18, 20) to the
 * ResourceManager, which then serves the new resources by id. A small HTTP server on this machine
 * serves the pack file download/14.bw; the run's proxy setting (http.proxyHost, http.proxyPort)
 * sends the game's request for test.example to it. Run it with: mvn -q test -Dtest=DownloadTest
 */
public class DownloadTest {

    @Test
    public void downloadDataFetchesAPackOverHttpAndTheManagerServesIt() throws Exception {
        final String[] asked = new String[1];
        // Port 0 lets the system pick a free port. The game reaches the server only through the
        // proxy properties set below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                asked[0] = exchange.getRequestURI().toString();
                InputStream in = DownloadTest.class.getResourceAsStream("/download/14.bw");
                // The pack is read into a single 4096-byte buffer. Once the buffer is full, read
                // is asked for 0 bytes and the loop ends, so the pack file must fit in 4096 bytes.
                byte[] pack = new byte[4096];
                int n = 0;
                for (int r; (r = in.read(pack, n, pack.length - n)) > 0; ) {
                    n += r;
                }
                // Sends exactly n bytes as a fixed-length body.
                exchange.sendResponseHeaders(200, n);
                OutputStream out = exchange.getResponseBody();
                out.write(pack, 0, n);
                out.close();
            }
        });
        server.start();
        // These must be set before downloadData, because the game's request for test.example goes
        // through this proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            Phone.toMenu();
            assertTrue(Phone.game.downloadData((short) 14));
            // Through a proxy the request line carries the whole address, so the URI ends with the
            // host and path. The message shows what was asked.
            assertTrue(asked[0], asked[0].endsWith("test.example/14.bw"));
            ResourceManager pack = ResourceManager.getInstance();
            StringBuffer text = new StringBuffer();
            // Id 500 exists only in the downloaded pack, so these answers come from the new
            // sections.
            pack.loadText((short) 500, false, text);
            assertEquals("Paquete descargado", text.toString());
            assertEquals(96, ((Sprite) pack.load((short) 500, false)).getWidth());
        } finally {
            // Stops at once, even if an assert failed.
            server.stop(0);
        }
    }
}
