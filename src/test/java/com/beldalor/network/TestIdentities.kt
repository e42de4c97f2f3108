/*
 * Gives each simulated device its own IdentityManager by wrapping the test context so that every
 * SharedPreferences name it opens carries the device name as a prefix.
 */
package com.beldalor.network

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import com.beldalor.crypto.IdentityManager
import com.beldalor.stubs.keystore.AndroidKeyStoreProvider

/** One device's identity: the same IdentityManager code on preferences of the device's own. */
fun newIdentity(context: Context, device: String): IdentityManager {
    AndroidKeyStoreProvider.install()
    return IdentityManager(
        object : ContextWrapper(context) {
            override fun getApplicationContext(): Context = this
            // For device "Dave", a request for "x" opens "Dave_x", so devices never share keys.
            override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
                super.getSharedPreferences("${device}_$name", mode)
        },
    )
}
