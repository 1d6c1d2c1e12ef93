/*
 * Runs the given task on the main thread's looper after the given delay in milliseconds.
 */
package com.pribetec.konnect.utils;

import android.os.Handler;
import android.os.Looper;

public class AndroidTask implements  ITask {

    @Override
    public void scheduleTask(Runnable runnable, Integer millis) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(runnable, millis);
    }
}
