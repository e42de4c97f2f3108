package com.beldalor.network

/** Default step that does nothing. */
internal suspend fun noopTimedProbe(timeoutMs: Long) { }
