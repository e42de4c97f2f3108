package com.beldalor.network

import com.beldalor.data.db.ContactEntity

/** Runs the Wi-Fi probe for a contact. */
internal suspend fun probeWifiStep(manager: ContactReachabilityManager, contact: ContactEntity, now: Long) {
    // Not wrapped, so any exception from probeWifi reaches the caller.
    manager.probeWifi(contact, now)
}
