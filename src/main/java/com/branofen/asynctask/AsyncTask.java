/*
 * execute moves to the main thread, runs onPreExecute there, then starts a new plain Thread for
 * doInBackground. The result comes back to the main thread through a Handler bound to the main
 * Looper. publishProgress posts each update the same way, so updates and the result arrive in the
 * order they were posted. Cancelling only sets a flag that drops those callbacks, while
 * doInBackground still runs to its end.
 */
package com.branofen.asynctask;

import android.os.Handler;
import android.os.Looper;

/*Come android.os.AsyncTask: doInBackground su un thread, le callback sul thread principale*/

public abstract class AsyncTask<Params, Progress, Result> {

    /**
     * Static and bound to the main Looper, so every instance delivers its callbacks to the main
     * thread whichever thread posts them.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Volatile because cancel may be called from any thread, including the one running
     * doInBackground.
     */
    private volatile boolean cancelled = false;

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onPostExecute(Result result) {
    }

    public final void cancel(boolean mayInterruptIfRunning) {
        // The argument is not read. Any result or progress already posted but not yet run is
        // dropped once this flag is set.
        cancelled = true;
    }

    @SafeVarargs
    public final void execute(final Params... params) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                onPreExecute();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final Result result = doInBackground(params);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The flag is checked when the posted runnable runs, not when it
                                // was posted, so a cancel that arrives in between still drops the
                                // result.
                                if (!cancelled)
                                    onPostExecute(result);
                            }
                        });
                    }
                }).start();
            }
        });
    }

    @SafeVarargs
    protected final void publishProgress(final Progress... values) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled)
                    onProgressUpdate(values);
            }
        });
    }

    /**
     * On the main thread it runs at once, so onPreExecute finishes before execute returns; from
     * any other thread it is queued.
     */
    private static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper())
            runnable.run();
        else
            handler.post(runnable);
    }
}
