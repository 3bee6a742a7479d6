// Stand-in for the maker's logger, which can't be had here: hands each line on to android.util.Log.
package com.fenrorex.logger

import android.util.Log

object Logger {
    private const val TAG = "fenrorex"

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun i(message: String) {
        Log.i(TAG, message)
    }

    fun e(message: String, throwable: Throwable) {
        Log.e(TAG, message, throwable)
    }
}
