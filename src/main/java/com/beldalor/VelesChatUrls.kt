/*
 * Holds public web addresses as compile-time constants, with separate privacy pages for Polish and
 * English.
 */
package com.beldalor

/** Linki publiczne. */
object VelesChatUrls {
    const val WEBSITE = "https://chatsite.example/"
    const val DOWNLOAD_PAGE = "https://chatsite.example/download.html"
    const val APK_DOWNLOAD = "https://chatsite.example/downloads/chatapp-latest.apk"
    const val PRIVACY_PL = "https://chatsite.example/pl/privacy.html"
    const val PRIVACY_EN = "https://chatsite.example/privacy.html"
}
