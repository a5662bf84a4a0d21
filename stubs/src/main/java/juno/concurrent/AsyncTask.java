// Stand-in for the juno library (not on Maven Central): a task run in the background (async) or on
// the calling thread (sync).
package juno.concurrent;

import java.util.concurrent.Callable;

public class AsyncTask<T> {

    public interface OnResult<T> {
        void onResult(T result);
    }

    public interface OnError {
        void onError(Exception e);
    }

    private final Callable<T> task;

    public AsyncTask(Callable<T> task) {
        this.task = task;
    }

    public T sync() throws Exception {
        return task.call();
    }

    public void async(OnResult<T> ok, OnError err) {
        Thread thread = new Thread(() -> {
            T result;
            try {
                result = task.call();
            } catch (Exception e) {
                err.onError(e);
                return;
            }
            ok.onResult(result);
        }, "AsyncTask");
        thread.setDaemon(true);
        thread.start();
    }
}
