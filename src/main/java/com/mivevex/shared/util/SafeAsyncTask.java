package com.mivevex.shared.util;

import android.os.AsyncTask;

// Any Throwable from doInBackground() is kept in mThrowable and null is returned instead of throwing
public abstract class SafeAsyncTask<Result> extends AsyncTask<Void,Void,Result> {
    /**
     * Volatile because it is written on the background thread and read later on the main thread.
     */
    protected volatile Throwable mThrowable;

    @Override
    protected final Result doInBackground(Void... params) {
        try{
           return doInBackground();
        } catch (Throwable t) {
            mThrowable = t;
        }
        // A null result is ambiguous, so callers check mThrowable to tell failure from a real
        // null.
        return null;
    }

    protected abstract Result doInBackground() throws Exception;
}
