package threading;

import app.media.Signal;

/**
 * Carries one task result from ThreadPool: setResult stores the value, then signals.
 */
public final class ResultFuture<T> {

    private final Signal signal;
    private T value;

    ResultFuture() {

        signal = new Signal(false);
        signal.setSignaled(false);
    }

    final void setResult(T value) {
        this.value = value;
        signal.signal();
    }

}
