package com.bravaren.manycam.lnative.ipcamera;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stands in for the {@code apicam-jni} native library behind {@link ApiCam} (Robolectric makes
 * {@code System.loadLibrary} and native methods no-ops): a Robolectric shadow of ApiCam's native
 * methods that serves HTTP MJPEG cameras for real. {@code Start} opens the URL on a reader thread
 * with the login and password (basic auth), reports {@code onStarted} and {@code noAudio} once the
 * camera answers with a multipart stream, then hands each JPEG part to {@code onVideoFrame} tagged
 * {@code 'jpeg'}; failures go to {@code onError}, and {@code onStopped} follows {@code Stop}.
 * RTSP and H.264 cameras are not served: they end in {@code onError}.
 */
@Implements(ApiCam.class)
public class ShadowApiCam {
    /** The fourcc 'jpeg' the library tags motion-JPEG frames with. */
    private static final int FOURCC_JPEG = 1734701162;
    private static final int TIMEOUT_MS = 10000;

    @RealObject private ApiCam api;
    private String url;
    private String username;
    private String password;
    private volatile Thread reader;
    private HttpURLConnection connection;

    @Implementation
    protected long Ctr(String url, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;
        return System.identityHashCode(this);
    }

    @Implementation
    protected void Dispose(long nativeInstance) {
        // A running stream is stopped; nothing else is held.
        if (reader != null) Stop(nativeInstance);
    }

    @Implementation
    protected synchronized void Start(long nativeInstance) {
        if (reader != null) return;
        reader = new Thread(this::read, "ApiCam " + url);
        reader.start();
    }

    /**
     * The reader thread reports onStopped when it ends; with none running it is reported at once.
     */
    @Implementation
    protected void Stop(long nativeInstance) {
        Thread running;
        HttpURLConnection open;
        synchronized (this) {
            running = reader;
            open = connection;
            reader = null;
        }
        if (running == null) {
            api.onStopped();
        } else if (open != null) {
            open.disconnect();
        }
    }

    private void read() {
        Thread self = Thread.currentThread();
        try {
            if (!url.toLowerCase(Locale.US).startsWith("http")) {
                throw new IOException("Only HTTP MJPEG cameras are served here, not " + url);
            }
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            http.setConnectTimeout(TIMEOUT_MS);
            http.setReadTimeout(TIMEOUT_MS);
            if (username != null && !username.isEmpty()) {
                String credentials = username + ":" + (password != null ? password : "");
                http.setRequestProperty("Authorization",
                        "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            }
            synchronized (this) {
                if (reader != self) return;
                connection = http;
            }
            int code = http.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                report(self, code, "HTTP " + code + " " + http.getResponseMessage());
                return;
            }
            String type = http.getContentType();
            if (type == null || !type.toLowerCase(Locale.US).startsWith("multipart/")) {
                report(self, -1, "Not an MJPEG stream: " + type);
                return;
            }
            api.onStarted();
            api.noAudio();
            InputStream in = new BufferedInputStream(http.getInputStream());
            while (reader == self) {
                int length = readPartHeaders(in);
                byte[] frame = new byte[length];
                int done = 0;
                while (done < length) {
                    int n = in.read(frame, done, length - done);
                    if (n < 0) throw new EOFException("The camera closed the stream");
                    done += n;
                }
                api.onVideoFrame(frame, length, System.currentTimeMillis() * 1000000L, FOURCC_JPEG);
            }
        } catch (IOException e) {
            report(self, -1, e.toString());
        } finally {
            boolean stopped;
            synchronized (this) {
                stopped = reader != self;
                if (!stopped) reader = null;
                if (connection != null) connection.disconnect();
                connection = null;
            }
            if (stopped) api.onStopped();
        }
    }

    /** Errors while stopping are the stop itself, not reported. */
    private void report(Thread self, int code, String message) {
        if (reader == self) api.onError(code, message);
    }

    /**
     * Skips to the next part's headers and returns its Content-Length.
     */
    private static int readPartHeaders(InputStream in) throws IOException {
        int length = -1;
        boolean inHeaders = false;
        String line;
        while ((line = readLine(in)) != null) {
            if (line.isEmpty()) {
                if (!inHeaders) continue;
                if (length < 0) throw new IOException("MJPEG part without Content-Length");
                return length;
            }
            inHeaders = true;
            if (line.toLowerCase(Locale.US).startsWith("content-length:")) {
                length = Integer.parseInt(line.substring(line.indexOf(':') + 1).trim());
            }
        }
        throw new EOFException("The camera closed the stream");
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) return line.size() > 0 ? line.toString("ISO-8859-1") : null;
            if (c != '\r') line.write(c);
        }
        return line.toString("ISO-8859-1");
    }
}
