/*
 * Tracks whether the device is charging or full, and publishes the result as a StateFlow. The
 * first value comes from the sticky battery broadcast when the object is built. start registers a
 * receiver that updates the flow on each battery change, and stop unregisters it.
 */
package com.beldalor.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

import androidx.core.content.ContextCompat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class BatteryInfo(private val context: Context) {
    private val _isCharging = MutableStateFlow(readChargingState())
    val isCharging: StateFlow<Boolean> = _isCharging.asStateFlow()

    fun isCharging(): Boolean = _isCharging.value

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            if (intent.action != Intent.ACTION_BATTERY_CHANGED) return
            _isCharging.value = isChargingIntent(intent)
        }
    }

    fun start(onChanged: () -> Unit = {}) {
        val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        ContextCompat.registerReceiver(
            context,
            receiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // The state is read again after registering so that a change since construction is not
        // missed. onChanged runs only here, not on later broadcasts.
        _isCharging.value = readChargingState()
        onChanged()
    }

    fun stop() {
        // runCatching lets stop be called even if start never registered the receiver.
        runCatching { context.unregisterReceiver(receiver) }
    }

    private fun readChargingState(): Boolean {
        // Passing a null receiver only fetches the last sticky battery intent, and if there is
        // none the device counts as not charging.
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?: return false
        return isChargingIntent(intent)
    }

    private fun isChargingIntent(intent: Intent): Boolean {
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        // FULL counts as charging, and a missing status (-1) counts as not charging.
        return status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL
    }
}
