package de.bellarex.app.lite;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** An HTTP server on loopback for the tests: answers each path it was given, 404 otherwise. */
final class TestServer implements AutoCloseable {
    private final HttpServer server;
    /**
     * Handlers run on server threads while the test thread adds paths, hence a concurrent map.
     */
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();

    TestServer() throws IOException {
        // Port 0 lets the system pick a free port; url reads it back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = bodies.get(exchange.getRequestURI().getPath());
            // A length of -1 sends no body; paths never given answer 404.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    TestServer serve(String path, String body) {
        bodies.put(path, body.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    /** Serves a file of the stand-in playlist server under the same path. */
    TestServer serveStub(String path) throws IOException {
        // The path is resolved against the working directory of the test run.
        bodies.put(path, Files.readAllBytes(Paths.get("stubs/server" + path)));
        return this;
    }

    /** One playlist entry in the server's JSON shape, all bitrates on the given stream path. */
    String entry(String name, String streamPath) {
        String stream = "[\"" + url(streamPath) + "\"]";
        // The picture is at /<name>.png, so entry "morning" pairs with /morning.png.
        return "{\"name\":\"" + name + "\",\"64\":" + stream + ",\"128\":" + stream + ",\"320\":" + stream
                + ",\"picture\":{\"Location\":\"" + url("/" + name + ".png") + "\"}}";
    }

    /**
     * Serves a mu-law WAV stream whose header promises ten minutes. Robolectric has no decoder for
     * it, so the player keeps its own clock, which stands still until the test moves it.
     */
    TestServer serveStream(String path) {
        // A 44-byte header plus 8000 bytes of data: one second at 8000 bytes per second.
        ByteBuffer wav = ByteBuffer.allocate(44 + 8000).order(ByteOrder.LITTLE_ENDIAN);
        // Format 7 is mu-law, one channel, 8000 Hz, 8 bits; the header claims 8000 * 600 =
        // 4,800,000 data bytes, ten minutes.
        wav.put("RIFF".getBytes()).putInt(36 + 8000 * 600).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 7).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1)
                .putShort((short) 8).put("data".getBytes()).putInt(8000 * 600);
        bodies.put(path, wav.array());
        return this;
    }

    @Override
    public void close() {
        // Stops at once without waiting for open exchanges.
        server.stop(0);
    }
}
