package com.beldalor.util

import android.util.Log

/** The app's one log: everything goes to logcat under one tag, which debug automation reads. */
object MeshLog {
    private const val TAG = "BeldaLor"

    fun d(msg: String) {
        Log.d(TAG, msg)
    }

    fun i(msg: String) {
        Log.i(TAG, msg)
    }

    fun w(msg: String, t: Throwable? = null) {
        Log.w(TAG, msg, t)
    }

    fun e(msg: String, t: Throwable? = null) {
        Log.e(TAG, msg, t)
    }
}
