/*
 * PayloadHandler that always emits the payload fixed at construction, whatever value or arguments
 * deliver receives, and reports true.
 */
package app.util;

import app.emitter.Emitter;
import app.options.Options;
import app.payload.PayloadHandler;

public class CallbackPayloadHandler<S, T> extends PayloadHandler<S, T> {
    private final S payload;

    public CallbackPayloadHandler(T key, S payload, Options options) {
        // The key and options go to PayloadHandler unchanged; only the payload is kept here.
        super(key, options);
        this.payload = payload;
    }

    @Override
    public boolean deliver(S ignore, Object[] args, Emitter<S> emitter) {
        emitter.emit(payload);
        return true;
    }
}
