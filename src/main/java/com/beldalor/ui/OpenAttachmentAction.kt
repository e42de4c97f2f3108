/*
 * Holds a Context so attachment callers supply only the path and an optional MIME type.
 */
package com.beldalor.ui

import android.content.Context

internal class OpenAttachmentAction(private val context: Context) : (String, String?) -> Unit {
    override fun invoke(path: String, mime: String?) {
        openAttachment(context, path, mime)
    }
}
