package com.pribetec.konnect.logging;

import android.util.Log;

/**
 * Sends debug text to Log.d and error text to Log.e under the given tag.
 */
public class Logger implements ILog {

    @Override
    public void debug(String tag, String text) {
        Log.d(tag, text);
    }

    @Override
    public void error(String tag, String text) {
        Log.e(tag, text);
    }
}
