package com.beldalor.network

/** Default endpoint probe that always reports false. */
internal suspend fun falseEndpointProbe(host: String, port: Int, label: String): Boolean = false
