package com.beldalor.network

import android.content.Context
import com.beldalor.crypto.IdentityManager

/** Installs the AndroidKeyStore stand-in that IdentityManager's MasterKey needs under Robolectric. */
fun installTestKeyStore() {
    TODO("core2 stand-in")
}

/** A fresh identity per call: the stored pair is wiped, so IdentityManager creates a new one. */
fun newIdentity(context: Context): IdentityManager {
    context.getSharedPreferences("beldalor_identity", Context.MODE_PRIVATE).edit().clear().commit()
    return IdentityManager(context)
}
