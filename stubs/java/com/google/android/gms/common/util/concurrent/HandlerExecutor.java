// Stand-in for Play services' HandlerExecutor (the other Play services classes here are stand-ins
// too, so the library that holds it is not on the class path): an Executor that runs each task on
// the given Looper's thread.
package com.google.android.gms.common.util.concurrent;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class HandlerExecutor implements Executor {
    private final Handler handler;

    public HandlerExecutor(Looper looper) {
        handler = new Handler(looper);
    }

    @Override
    public void execute(Runnable command) {
        handler.post(command);
    }
}
