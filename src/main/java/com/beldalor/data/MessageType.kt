package com.beldalor.data

/**
 * Message and attachment types, stored by name (e.g. "IMAGE"). VOICE is set by the recorder, never
 * derived from a MIME type.
 */
enum class MessageType {
    TEXT,
    IMAGE,
    VIDEO,
    AUDIO,
    VOICE,
    PDF,
    FILE,
    BUNDLE,
    ;

    companion object {
        fun fromMime(mime: String): String {
            val m = mime.lowercase()
            return when {
                m.startsWith("image/") -> IMAGE
                m.startsWith("video/") -> VIDEO
                m.startsWith("audio/") -> AUDIO
                m == "application/pdf" -> PDF
                else -> FILE
            }.name
        }

        /** Everything but plain text carries a file (a BUNDLE its attachment rows). */
        fun hasAttachment(type: String): Boolean = type != TEXT.name

        fun isImage(type: String): Boolean = type == IMAGE.name

        fun isVoice(type: String): Boolean = type == VOICE.name

        fun isVideo(type: String): Boolean = type == VIDEO.name
    }
}
