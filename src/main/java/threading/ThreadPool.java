/*
 * Runs tasks on named HandlerThreads chosen by integer id. init must be called first: it builds
 * the singleton, whose constructor starts one thread per config and keeps the thread and a Handler
 * on its looper in two tables keyed by id. submit then runs a Callable inline when the caller is
 * already that thread, or posts it to the thread's handler otherwise. It returns a ResultFuture
 * that receives the result, or null if the task threw.
 */
package threading;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.bravaren.manycam.CommandType;

import io.reactivex.Scheduler;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Hashtable;
import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * Provides a mechanism for submitting tasks to be executed on different threads.
 */
public final class ThreadPool {

    public static void init(ThreadConfigList configs) {
        instance = new ThreadPool(configs);
    }

    /**
     * Throws until init has run.
     */
    public static ThreadPool getInstance() {
        if (instance == null) {
            throw new RuntimeException("Thread pool does not configure ");
        }
        return instance;
    }

    /**
     * RxJava scheduler on the looper of the thread whose id is CommandType.Helper.code; that id
     * must be among the configs given to init.
     */
    public static Scheduler getScheduler()
    {
        return AndroidSchedulers.from(ThreadPool.getInstance().getLooper(CommandType.Helper.code));
    }

    private ThreadPool(ThreadConfigList configList) {

        final ThreadConfig[] configs = configList.getThreadConfigs();

        for (ThreadConfig cfg : configs) {
            // Ids must be unique because both tables are keyed by id, and a second put would
            // replace the first thread's entries.
            if (threads.containsKey(cfg.id)) {
                throw new RuntimeException("Duplicate thread id");
            }
            final HandlerThread thread = new HandlerThread(cfg.name);
            thread.start();
            final Handler handler = new Handler(thread.getLooper());
            threads.put(cfg.id, thread);
            handlers.put(cfg.id, handler);
        }
    }

    private void runTask(ResultFuture future, Callable callable) {
        runAndStore(future, callable);
    }

    /**
     * Adapts a Runnable to a Callable<Void> so submitRunnable can reuse submit; the resulting
     * future always holds null.
     */
    private static Void runVoid(Runnable action) {
        action.run();
        return null;
    }
    public Looper getLooper(final int id)
    {
        final HandlerThread th = threads.get(id);
        if (th == null) {
            throw new RuntimeException("Thread is not found");
        }
        return th.getLooper();
    }

    public ResultFuture<Void> submitRunnable(final int id, final Runnable action) {
        return submit(id, () -> runVoid(action));
    }


    public <T> ResultFuture<T> submit(final int id, final Callable<T> action) {
        if (disposed) {
            throw new RuntimeException("Thread pool is disposed");
        }

        if (id < 0) {
            throw new RuntimeException("ID must be greater than zero.");
        }

        if (!threads.containsKey(id)) {
            throw new RuntimeException("For ID don't created thread.");
        }

        long tid = Thread.currentThread().getId();
        HandlerThread th = threads.get(id);
        Objects.requireNonNull(th);
        // On the target thread itself, posting would queue the task behind the message now
        // running. Running inline instead sets the result before submit returns.
        if (th.getId() == tid) {
            ResultFuture<T> future = new ResultFuture<>();
            runAndStore(future, action);
            return future;
        } else {
            final Handler handler = handlers.get(id);
            Objects.requireNonNull(handler);
            return postTask(handler, action);
        }
    }

    private <T> ResultFuture<T> postTask(Handler handler, Callable<T> action) {
        ResultFuture<T> future = new ResultFuture<>();
        handler.post(()-> runTask(future, action));
        return future;
    }

    /**
     * Any exception is printed and stored as a null result, so a null value does not tell a
     * failure from a task that returned null.
     */
    private <T> void runAndStore(ResultFuture<T> future, Callable<T> action) {
        try {
            T result = action.call();
            future.setResult(result);
        } catch (Exception e) {
            e.printStackTrace();
            future.setResult(null);
        }
    }

    private boolean disposed = false;
    private final Hashtable<Integer, HandlerThread> threads = new Hashtable<>();
    private final Hashtable<Integer, Handler> handlers = new Hashtable<>();
    private static ThreadPool instance = null;
}
