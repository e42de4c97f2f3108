package com.beldalor.network

/** Default provider that always yields null. */
internal fun firstNullProvider(): SocksProxy? = null
