package com.beldalor.call

/** Default policy: TOR_MAX keeps media on Tor; WEBRTC_QUALITY enables LAN/WebRTC paths. */
enum class CallPrivacyMode {
    TOR_MAX,
    WEBRTC_QUALITY,
    ;

    companion object {
        /**
         * Null, unknown or differently cased keys fall back to TOR_MAX.
         */
        fun fromKey(key: String?): CallPrivacyMode =
            entries.find { it.name == key } ?: TOR_MAX
    }
}
