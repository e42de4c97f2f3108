package com.beldalor.network

import com.beldalor.data.db.ContactEntity

/** Runs the Tor probe for a contact; the onion endpoint must be present. */
internal suspend fun probeTorStep(manager: ContactReachabilityManager, contact: ContactEntity, now: Long, onionEndpoint: Pair<String, Int>?) {
    // Throws NullPointerException when onionEndpoint is null, so callers must check first.
    manager.probeTor(contact, now, onionEndpoint!!)
}
