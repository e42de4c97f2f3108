/*
 * Named file with MIME type and bytes; equality compares array references only.
 */
package com.beldalor.network

data class BundleFileEntry(
    val fileName: String,
    val mimeType: String,
    val data: ByteArray
)
