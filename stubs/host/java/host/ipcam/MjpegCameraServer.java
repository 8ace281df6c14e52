/*
 * Serves one JPEG, compressed once at quality 90 when built, as an endless MJPEG stream over
 * HTTP/1.0 on a loopback port. A daemon acceptor thread hands each connection to its own daemon
 * thread. That thread reads the request headers and answers 401 unless an Authorization header
 * equals the stored basic-auth value. Otherwise it writes the same frame every 40 ms until the
 * socket fails. close() stops accepting and closes every client still open.
 */
package host.ipcam;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for an IP camera: a tiny MJPEG HTTP server on a free loopback port. Every request
 * with the right basic-auth login and password gets a {@code multipart/x-mixed-replace} stream of
 * JPEG frames made from the image it is given, one every {@link #FRAME_INTERVAL_MS}; a wrong or
 * missing login gets 401.
 */
public class MjpegCameraServer implements Closeable {
    public static final int FRAME_INTERVAL_MS = 40;
    private static final String BOUNDARY = "frame";

    private final ServerSocket server;
    private final byte[] jpeg;
    private final String authorization;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();

    public MjpegCameraServer(Bitmap image, String login, String password) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        jpeg = out.toByteArray();
        authorization = "Basic " + Base64.getEncoder()
                .encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "MJPEG camera");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public String getUrl() {
        return "http://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort() + "/video.mjpg";
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket client : clients) client.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                clients.add(client);
                Thread serving = new Thread(() -> serve(client), "MJPEG camera client");
                serving.setDaemon(true);
                serving.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            InputStream in = socket.getInputStream();
            boolean authorized = false;
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().toLowerCase(Locale.US).equals("authorization")) {
                    authorized = line.substring(colon + 1).trim().equals(authorization);
                }
            }
            OutputStream out = socket.getOutputStream();
            if (!authorized) {
                out.write(("HTTP/1.0 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"camera\"\r\n"
                        + "Content-Length: 0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                return;
            }
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=" + BOUNDARY
                    + "\r\nCache-Control: no-cache\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            while (!socket.isClosed()) {
                out.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length
                        + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(FRAME_INTERVAL_MS);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away or the camera was closed
        } finally {
            clients.remove(client);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) return null;
            if (c != '\r') line.write(c);
        }
        return line.toString("ISO-8859-1");
    }
}
