/*
 * Runs logcat as a child process and returns its combined output as text. collectLogs dumps the
 * default buffers, and LogCollector reuses readOutput with crash-buffer arguments.
 */
package com.bravaren.manycam.logging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's log through the device's logcat tool, which shows an app the entries of its own
 * processes only. LoggerFacade's Logger backend writes every message to android.util.Log; the
 * Crashlytics one there writes only the errors and warnings that carry a throwable.
 */
public class LogReader {

    private static final LogReader instance = new LogReader();

    public static LogReader getInstance() {
        return instance;
    }

    /**
     * Dumps the log buffers as they are now and returns what logcat printed.
     */
    public String collectLogs() throws IOException {
        return readOutput("logcat", "-d");
    }

    /**
     * Runs the command and returns its output, error output included, once it has ended.
     */
    static String readOutput(String... command) throws IOException {
        // Merging stderr into stdout leaves one stream to drain, and it puts logcat's error text
        // into the returned string.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        }
        // Decoding happens only after every byte is in, so a multibyte UTF-8 character split
        // across two 8192-byte reads stays whole.
        return output.toString("UTF-8");
    }
}
