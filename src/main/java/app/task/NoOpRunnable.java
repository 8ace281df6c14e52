/*
 * Provides a Runnable whose run method returns at once and does nothing.
 */
package app.task;

class NoOpRunnable implements Runnable {
    @Override
    public void run() {
    }
}
