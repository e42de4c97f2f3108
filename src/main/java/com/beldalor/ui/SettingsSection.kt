/*
 * Lists six settings sections, declared from IDENTITY through ABOUT.
 */
package com.beldalor.ui

internal enum class SettingsSection {
    IDENTITY,
    CALLS,
    NETWORK,
    TOR,
    APPEARANCE,
    ABOUT
}
