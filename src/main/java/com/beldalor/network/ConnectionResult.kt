/*
 * Connection outcome: a success flag, optional error text and a Tor flag defaulting to false.
 */
package com.beldalor.network

data class ConnectionResult(val success: Boolean, val error: String? = null, val viaTor: Boolean = false)
