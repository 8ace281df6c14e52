package app.output;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Debian's nginx with libnginx-mod-rtmp, started from a config written to target/nginx-rtmp on free
 * loopback ports. Its RTMP application "live" records what it receives to target/nginx-rtmp/rec as
 * name.flv and refuses only the stream name wrong-key: nginx's own HTTP server answers the
 * application's on_publish and on_record_done calls and logs them to access.log.
 */
public class NginxRtmpServer implements Closeable {
    public static final String KEY = "live-key";

    public final int port;
    private final File dir = new File("target/nginx-rtmp").getAbsoluteFile();
    private final Process process;

    public NginxRtmpServer() throws IOException, InterruptedException {
        File rec = new File(dir, "rec");
        rec.mkdirs();
        for (File old : rec.listFiles()) {
            old.delete();
        }
        new File(dir, "access.log").delete();
        port = freePort();
        int httpPort = freePort();
        String d = dir.getPath();
        String notify = "http://127.0.0.1:" + httpPort;
        String conf = "daemon off;\nmaster_process off;\npid " + d + "/nginx.pid;\n"
                + "error_log " + d + "/error.log info;\n"
                + "load_module /usr/share/nginx/modules/ngx_rtmp_module.so;\n"
                + "events { worker_connections 64; }\n"
                + "http {\n  access_log " + d + "/access.log;\n"
                + "  client_body_temp_path " + d + "/tmp;\n  proxy_temp_path " + d + "/tmp;\n"
                + "  fastcgi_temp_path " + d + "/tmp;\n  uwsgi_temp_path " + d + "/tmp;\n"
                + "  scgi_temp_path " + d + "/tmp;\n"
                + "  server {\n    listen 127.0.0.1:" + httpPort + ";\n"
                + "    location /publish { if ($arg_name = \"wrong-key\") { return 403; } return 200; }\n"
                + "    location / { return 200; }\n  }\n}\n"
                + "rtmp {\n  server {\n    listen 127.0.0.1:" + port + ";\n"
                + "    application live {\n      live on;\n      record all;\n"
                + "      record_path " + rec.getPath() + ";\n      notify_method get;\n"
                + "      on_publish " + notify + "/publish;\n"
                + "      on_record_done " + notify + "/record_done;\n    }\n  }\n}\n";
        File confFile = new File(dir, "nginx.conf");
        Files.write(confFile.toPath(), conf.getBytes(StandardCharsets.UTF_8));
        process = new ProcessBuilder("nginx", "-p", d, "-e", d + "/error.log", "-c", confFile.getPath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "nginx.out")).start();
        for (int i = 0; !accepts(port) || !accepts(httpPort); i++) {
            if (!process.isAlive() || i == 100) {
                close();
                throw new IOException("nginx did not start, see " + d + "/error.log");
            }
            Thread.sleep(100);
        }
    }

    /** Where the application records the stream of that name. */
    public File recording(String name) {
        return new File(dir, "rec/" + name + ".flv");
    }

    /** How many recordings of that stream name the server has reported done. */
    public int recordingsDone(String name) throws IOException {
        File log = new File(dir, "access.log");
        String calls = log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
        return calls.split("call=record_done&recorder=&name=" + name + "&", -1).length - 1;
    }

    @Override
    public void close() {
        process.destroy();
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    private static boolean accepts(int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", port), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
