package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * STAND-IN, not part of the app: a small live-stream server on this machine, standing in for the
 * SHOUTcast servers the app's live streams come from, and a plain file server for downloads.
 * Tests start it in-process; the README's start runs its main. It listens on 127.0.0.1 and serves:
 * <ul>
 * <li>{@code /}: the stream, the bytes of an MP3 file played in a loop at its bitrate;</li>
 * <li>{@code /7.html}: the SHOUTcast v1 status line, computed from the server's state:
 * current listeners, stream status (1 while it has a file to play), peak listeners, max
 * listeners, unique listeners (distinct addresses), bitrate of the file, title (file name);</li>
 * <li>{@code /files/NAME}: the file NAME of a folder;</li>
 * <li>{@code /html/...}: an HTML page instead of what was asked for (as a captive portal does);</li>
 * <li>{@code /error/...}: an HTTP 500 error.</li>
 * </ul>
 */
public class StreamServer {
    public static final int MAX_LISTENERS = 32;
    private static final int[] MPEG1_LAYER3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_LAYER3_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    private final byte[] audio;
    private final String title;
    private final int bitrate;
    private final File folder;
    // One entry per connected listener: its address.
    private final List<InetAddress> listeners = new ArrayList<>();
    private int peakListeners;
    private HttpServer server;
    private ExecutorService executor;
    private volatile boolean running;

    /** Plays the MP3 file audio (offline when it does not exist) and serves the files of folder. */
    public StreamServer(File audio, File folder) throws IOException {
        this.audio = audio.isFile() ? Files.readAllBytes(audio.toPath()) : null;
        this.title = audio.getName().replaceFirst("\\.mp3$", "");
        this.bitrate = this.audio != null ? bitrate(this.audio) : 0;
        this.folder = folder;
    }

    /** Starts on 127.0.0.1 and the given port (0 = any free one); returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/7.html")) {
                send(exchange, 200, "text/html", "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                        + statusLine() + "</body></html>");
            } else if (path.equals("/") && audio != null) {
                stream(exchange);
            } else {
                send(exchange, 404, "text/plain", "Not found");
            }
        });
        server.createContext("/files/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath().substring("/files/".length()));
            if (file.isFile()) {
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            } else {
                send(exchange, 404, "text/plain", "Not found");
            }
        });
        server.createContext("/html", exchange -> send(exchange, 200, "text/html",
                "<html><head><title>Sign in</title></head><body><p>Sign in to use this network.</p></body></html>"));
        server.createContext("/error", exchange -> send(exchange, 500, "text/plain", "Internal server error"));
        running = true;
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    /** currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle */
    synchronized String statusLine() {
        return listeners.size() + "," + (audio != null ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
                + new HashSet<>(listeners).size() + "," + bitrate + "," + (audio != null ? title : "");
    }

    private void stream(HttpExchange exchange) throws IOException {
        InetAddress address = exchange.getRemoteAddress().getAddress();
        synchronized (this) {
            if (listeners.size() >= MAX_LISTENERS) {
                send(exchange, 503, "text/plain", "Server full");
                return;
            }
            listeners.add(address);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            exchange.getResponseHeaders().set("icy-name", title);
            exchange.sendResponseHeaders(200, 0);
            // A tenth of a second of audio at a time, paced at the bitrate, the file in a loop.
            int chunk = Math.max(1, bitrate * 1000 / 8 / 10);
            for (int offset = 0; running; offset = (offset + chunk) % audio.length) {
                out.write(audio, offset, Math.min(chunk, audio.length - offset));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away, or the server stopped.
        } finally {
            synchronized (this) {
                listeners.remove(address);
            }
        }
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The bitrate in kbit/s of the first MPEG layer III frame header of mp3, or 0. */
    static int bitrate(byte[] mp3) {
        for (int i = 0; i + 2 < mp3.length; i++) {
            if ((mp3[i] & 0xFF) == 0xFF && (mp3[i + 1] & 0xE6) == 0xE2) {
                int index = (mp3[i + 2] & 0xF0) >> 4;
                if (index > 0 && index < 15) {
                    return ((mp3[i + 1] & 0x18) == 0x18 ? MPEG1_LAYER3_KBPS : MPEG2_LAYER3_KBPS)[index];
                }
            }
        }
        return 0;
    }

    /**
     * From the project folder: java stubs/stubs/StreamServer.java [PORT [MP3 FILE [FOLDER]]]. The port
     * defaults to the one of the app's setting stream_server_url, the file to stubs/tone.mp3, the
     * folder to src/main/assets (the playlists name files of it).
     */
    public static void main(String[] args) throws IOException {
        StreamServer server = new StreamServer(new File(args.length > 1 ? args[1] : "stubs/tone.mp3"),
                new File(args.length > 2 ? args[2] : "src/main/assets"));
        String setting = new String(Files.readAllBytes(new File("src/main/res/values/trackinfo.xml").toPath()),
                StandardCharsets.UTF_8).replaceAll("(?s).*name=\"stream_server_url\">[^<]*:(\\d+)<.*", "$1");
        int port = server.start(Integer.parseInt(args.length > 0 ? args[0] : setting));
        System.out.println("Stand-in stream server on http://127.0.0.1:" + port + "/ : " + server.statusLine());
    }
}
