// Stand-in, kept in stubs/, for the web host and the Shoutcast radio server that the app's
// tracks point at (http://127.0.0.1:18927/...). It is not part of the app.
package com.cyrevik.zad_ssaim.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.robolectric.annotation.internal.DoNotInstrument;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Local HTTP server that serves the files of one folder, a live 128 kbit/s radio stream at
 * /stream looping over the folder's .mp3 files, and Shoutcast's status line at /7.html. Robolectric
 * leaves it uninstrumented, so its clock is real time.
 */
@DoNotInstrument
public final class StandInServer {
    private static final int MAX_LISTENERS = 32;
    private static final int BITRATE = 128;
    private static final int BYTES_PER_SECOND = BITRATE * 1000 / 8;
    private static final long TICK_MS = 100;

    private final HttpServer server;
    private final ExecutorService executor;
    private final File folder;
    private final long startNanos = System.nanoTime();
    private final Set<String> uniqueAddresses = new HashSet<>();
    private int listeners;
    private int peak;
    private volatile boolean stopped;

    private StandInServer(HttpServer server, ExecutorService executor, File folder) {
        this.server = server;
        this.executor = executor;
        this.folder = folder;
    }

    /** Binds 127.0.0.1:port and starts serving {@code folder}, each exchange on its own thread. */
    public static StandInServer start(int port, File folder) throws IOException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port);
        HttpServer server = HttpServer.create(address, 0);
        ExecutorService executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stand-in-http");
            thread.setDaemon(true);
            return thread;
        });
        StandInServer standIn = new StandInServer(server, executor, folder);
        server.createContext("/", standIn::handle);
        server.setExecutor(executor);
        server.start();
        return standIn;
    }

    /** Closes the server and every open connection, open streams included. */
    public void stop() {
        stopped = true;
        server.stop(0);
        executor.shutdownNow();
        try {
            executor.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized int getListeners() {
        return listeners;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Allow", "GET");
                exchange.sendResponseHeaders(405, -1);
            } else if ("/stream".equals(path)) {
                stream(exchange);
            } else if ("/7.html".equals(path)) {
                status(exchange);
            } else {
                serveFile(exchange, path.substring(1));
            }
        } finally {
            exchange.close();
        }
    }

    private void serveFile(HttpExchange exchange, String name) throws IOException {
        if (name.isEmpty() || name.contains("..") || name.contains("/") || name.contains("\\")) {
            sendText(exchange, 403, "text/plain", "Forbidden: " + name);
            return;
        }
        File file = new File(folder, name);
        if (!file.isFile()) {
            sendText(exchange, 404, "text/plain", "Not found: " + name);
            return;
        }
        long length = file.length();
        exchange.getResponseHeaders().set("Content-Type", contentType(name));
        exchange.sendResponseHeaders(200, length == 0 ? -1 : length);
        // Sent at the radio's 16000 bytes per second, as over a slow line, so a download runs
        // long enough to be watched and cancelled.
        byte[] bytes = Files.readAllBytes(file.toPath());
        int piece = (int) (BYTES_PER_SECOND * TICK_MS / 1000);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int done = 0; done < bytes.length && !stopped; done += piece) {
                Thread.sleep(TICK_MS);
                out.write(bytes, done, Math.min(piece, bytes.length - done));
                out.flush();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Answers Shoutcast's CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG line. */
    private void status(HttpExchange exchange) throws IOException {
        List<File> songs = songs();
        String song = "";
        if (!songs.isEmpty()) {
            String name = songs.get((int) locate(songs, clock())[0]).getName();
            song = name.substring(0, name.lastIndexOf('.'));
        }
        String line;
        synchronized (this) {
            line = listeners + "," + (songs.isEmpty() ? 0 : 1) + "," + peak + "," + MAX_LISTENERS + ","
                    + uniqueAddresses.size() + "," + BITRATE + "," + song;
        }
        sendText(exchange, 200, "text/html", "<html><body>" + line + "</body></html>");
    }

    /** Sends the radio from the shared clock on, one piece per tick, until the client or server goes away. */
    private void stream(HttpExchange exchange) throws IOException {
        if (songs().isEmpty()) {
            sendText(exchange, 503, "text/plain", "No .mp3 files to stream");
            return;
        }
        if (!join(exchange.getRemoteAddress().getAddress().getHostAddress())) {
            sendText(exchange, 503, "text/plain", "Server full: " + MAX_LISTENERS + " listeners");
            return;
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            long sent = clock();
            while (!stopped) {
                Thread.sleep(TICK_MS);
                List<File> songs = songs();
                long now = clock();
                if (songs.isEmpty()) {
                    break;
                }
                sent = Math.max(sent, now - BYTES_PER_SECOND);
                out.write(read(songs, sent, (int) (now - sent)));
                out.flush();
                sent = now;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // The listener hung up or the server closed the connection.
        } finally {
            leave();
        }
    }

    private synchronized boolean join(String address) {
        if (listeners >= MAX_LISTENERS) {
            return false;
        }
        listeners++;
        peak = Math.max(peak, listeners);
        uniqueAddresses.add(address);
        return true;
    }

    private synchronized void leave() {
        listeners--;
    }

    /** Bytes the radio has played since the server started, at 16000 bytes per second. */
    private long clock() {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos) * BYTES_PER_SECOND / 1000;
    }

    /** The folder's non-empty .mp3 files in name order: the radio's playlist. */
    private List<File> songs() {
        File[] files = folder.listFiles();
        List<File> songs = new ArrayList<>();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                String name = file.getName().toLowerCase(Locale.ROOT);
                if (file.isFile() && file.length() > 0 && name.endsWith(".mp3")) {
                    songs.add(file);
                }
            }
        }
        return songs;
    }

    /** Index of the song and offset in it at radio byte {@code position} of the endless loop. */
    private static long[] locate(List<File> songs, long position) {
        long total = 0;
        for (File song : songs) {
            total += song.length();
        }
        long offset = position % total;
        int index = 0;
        while (offset >= songs.get(index).length()) {
            offset -= songs.get(index).length();
            index++;
        }
        return new long[] {index, offset};
    }

    /** Reads {@code length} bytes of the endless loop over the songs, from radio byte {@code from}. */
    private static byte[] read(List<File> songs, long from, int length) throws IOException {
        byte[] buffer = new byte[length];
        long[] at = locate(songs, from);
        int index = (int) at[0];
        long offset = at[1];
        int done = 0;
        while (done < length) {
            File song = songs.get(index);
            int count = (int) Math.min(length - done, song.length() - offset);
            try (RandomAccessFile in = new RandomAccessFile(song, "r")) {
                in.seek(offset);
                in.readFully(buffer, done, count);
            }
            done += count;
            offset = 0;
            index = (index + 1) % songs.size();
        }
        return buffer;
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (lower.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        } else if (lower.endsWith(".pls")) {
            return "audio/x-scpls";
        } else if (lower.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }

    private static void sendText(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
