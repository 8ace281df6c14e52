/*
 * Singleton wrapper over logcat's crash buffer: it reads the buffer through LogReader.readOutput,
 * reports whether anything is there, and clears it, logging rather than throwing when clearing
 * fails.
 */
package com.bravaren.manycam.logging;

import java.io.IOException;

import app.logging.LoggerFacade;

/**
 * The crash logs: the device's crash log buffer, where the runtime writes the stack trace of an
 * uncaught exception. It keeps what an earlier run of the app left there until it is cleared.
 */
public class LogCollector {

    private static final String TAG = LogCollector.class.getSimpleName();

    private static final LogCollector instance = new LogCollector();

    public static LogCollector getInstance() {
        return instance;
    }

    public boolean hasLogs() throws IOException {
        // Whitespace-only output counts as no logs; an IOException from running logcat reaches the
        // caller.
        return !readLogs().trim().isEmpty();
    }

    public String readLogs() throws IOException {
        return LogReader.readOutput("logcat", "-d", "-b", "crash");
    }

    /**
     * Clears only this app's entries, the ones logcat lets it see.
     */
    public void clearLogs() {
        try {
            // The output of -c is discarded; only running the command matters.
            LogReader.readOutput("logcat", "-c", "-b", "crash");
        } catch (IOException e) {
            LoggerFacade.error(TAG, "Could not clear crash logs", e);
        }
    }
}
