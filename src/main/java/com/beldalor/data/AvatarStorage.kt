package com.beldalor.data

import android.content.Context
import android.net.Uri
import java.io.File

/** One avatar picture per contact, under the app's files dir (avatars/contact_<id>.jpg). */
class AvatarStorage(context: Context) {
    private val appContext = context.applicationContext
    private val dir = File(appContext.filesDir, "avatars")

    /** Null when the picture cannot be read or is empty. */
    fun copyFromUri(contactId: Long, uri: Uri): File? = runCatching {
        dir.mkdirs()
        val file = fileFor(contactId)
        val input = appContext.contentResolver.openInputStream(uri) ?: return null
        input.use { src -> file.outputStream().use { src.copyTo(it) } }
        file.takeIf { it.length() > 0L }
    }.getOrNull()

    fun deleteAvatar(contactId: Long) {
        fileFor(contactId).delete()
    }

    private fun fileFor(contactId: Long) = File(dir, "contact_$contactId.jpg")
}
