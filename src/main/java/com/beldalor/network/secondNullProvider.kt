package com.beldalor.network

/** Default provider that always yields null. */
internal fun secondNullProvider(): SocksProxy? = null
