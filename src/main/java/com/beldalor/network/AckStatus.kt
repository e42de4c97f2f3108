/*
 * Integer codes for acknowledgements: 0 means delivered, 1 means read.
 */
package com.beldalor.network

object AckStatus {
    const val DELIVERED = 0

    const val READ      = 1
}
