package com.beldalor.network

/** Default probe that always reports false. */
internal suspend fun falseTimedProbe(timeoutMs: Long): Boolean = false
