/*
 * Watches the call manager's state flow and shows a full-screen call interface while a call is
 * ringing, being set up or in progress. GlobalVoiceCallOverlay checks the phase and hands off to
 * VoiceCallOverlayContent, which picks the incoming, active, ended or connecting screen from that
 * phase. Answering first checks microphone permission and, for video calls, camera permission.
 * Each missing permission is requested in turn through launchers that share a pendingAccept flag,
 * and acceptIncoming is called once they are granted. Effects keyed on the phase dismiss the call
 * notification, clear activity window flags after the call ends and keep the screen on during a
 * call.
 */
package com.beldalor.ui

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.view.WindowManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.beldalor.IncomingCallActivity
import com.beldalor.MainActivity
import com.beldalor.BeldaLorApp
import com.beldalor.R
import com.beldalor.call.CallMediaPath
import com.beldalor.call.CallPhase
import com.beldalor.data.db.ContactEntity
import kotlinx.coroutines.delay

/**
 * Full-screen overlay shown while a call is ringing, connecting or active.
 */
@Composable
fun GlobalVoiceCallOverlay(app: BeldaLorApp) {
    val callState by app.voiceCallManager.state.collectAsStateWithLifecycle()

    // Only these three phases count as a live call. ENDED and every other phase return before
    // anything is composed, so the ended message and its delayed callback in
    // VoiceCallOverlayContent never run through this entry point.
    val isActive = callState.phase == CallPhase.INCOMING_RINGING ||
        callState.phase == CallPhase.ACTIVE ||
        callState.phase == CallPhase.SIGNALING_WEBRTC
    if (!isActive) return

    VoiceCallOverlayContent(app = app)
}

@Composable
fun VoiceCallOverlayContent(
    app: BeldaLorApp,
    modifier: Modifier = Modifier.fillMaxSize(),
    autoAcceptOnLaunch: Boolean = false,
    onAutoAcceptConsumed: () -> Unit = {},
    onCallSessionEnded: (() -> Unit)? = null,
) {
    val callState by app.voiceCallManager.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val view = LocalView.current
    // Set when an answer is waiting on a permission dialog. Both permission callbacks accept only
    // while it is true and always reset it afterwards.
    var pendingAccept by remember { mutableStateOf(false) }
    // Remembered so that auto-accept fires at most once while this content stays in composition,
    // even if the phase goes through INCOMING_RINGING again.
    var autoAcceptHandled by remember { mutableStateOf(false) }
    var callerContact by remember { mutableStateOf<ContactEntity?>(null) }

    val recordPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted && pendingAccept) {
            // A video call also needs the camera. If the camera is still missing after the
            // microphone grant, nothing is accepted and pendingAccept is cleared. Another accept
            // tap is then needed, and because the microphone is now granted, that tap requests the
            // camera.
            val needCam = callState.isVideoEnabled &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED
            if (!needCam) {
                app.voiceCallManager.acceptIncoming()
            }
        }
        pendingAccept = false
    }
    // This launcher is only used after the microphone check has passed, so a camera grant here is
    // enough to answer.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted && pendingAccept) {
            app.voiceCallManager.acceptIncoming()
        }
        pendingAccept = false
    }

    // Keyed on contactId so the lookup runs again if the call's contact changes. A null id gives a
    // null contact, and the fallback name is shown.
    LaunchedEffect(callState.contactId) {
        callerContact = callState.contactId?.let { app.contactRepository.getById(it) }
    }

    // The phase is a key so that launching with auto-accept before the call reaches
    // INCOMING_RINGING still answers once that phase arrives.
    LaunchedEffect(autoAcceptOnLaunch, callState.phase) {
        if (!autoAcceptOnLaunch || autoAcceptHandled) return@LaunchedEffect
        if (callState.phase != CallPhase.INCOMING_RINGING) return@LaunchedEffect
        // Marked handled before any permission work so that a rerun caused by a phase change
        // cannot accept twice. The caller is told straight away so it can drop its own auto-accept
        // request.
        autoAcceptHandled = true
        onAutoAcceptConsumed()
        val hasAudio = ContextCompat.checkSelfPermission(
            context, Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED
        val hasCam = !callState.isVideoEnabled ||
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.CAMERA,
            ) == PackageManager.PERMISSION_GRANTED
        if (hasAudio && hasCam) {
            app.voiceCallManager.acceptIncoming()
        } else {
            pendingAccept = true
            // Only one permission is requested at a time, microphone first. The camera is
            // requested only when audio is already granted.
            when {
                !hasAudio -> recordPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                else -> cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
        }
    }

    LaunchedEffect(callState.phase) {
        when (callState.phase) {
            CallPhase.ACTIVE -> app.callNotifier.dismiss()
            CallPhase.INCOMING_RINGING -> {
                // While the app is in the foreground, the ringing screen takes the place of the
                // system notification. In the background, the notification is left in place.
                if (app.isAppInForeground()) app.callNotifier.dismiss()
            }
            CallPhase.ENDED -> {
                // Only these two activity types have flags to clear. Any other context skips this
                // step.
                when (context) {
                    is MainActivity -> context.clearIncomingCallWindowFlags()
                    is IncomingCallActivity -> context.clearLockscreenDisplayFlags()
                }
                // Keeps the ended message on screen for 800 ms before the callback. If the phase
                // changes during the wait, the effect is cancelled and onCallSessionEnded is not
                // called.
                delay(800)
                onCallSessionEnded?.invoke()
            }
            else -> {}
        }
    }

    // On each phase change, the previous effect's onDispose clears the keep-screen-on flag before
    // the new effect runs. A live phase therefore clears the flag and then adds it again, and
    // leaving composition always clears it.
    DisposableEffect(callState.phase) {
        // If the view is not hosted in an Activity, window is null and every flag call is skipped.
        val window = (view.context as? Activity)?.window
        val isOnCall = callState.phase == CallPhase.ACTIVE ||
            callState.phase == CallPhase.INCOMING_RINGING ||
            callState.phase == CallPhase.SIGNALING_WEBRTC
        if (isOnCall) {
            window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        onDispose {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    // The fallback string is shown until the contact lookup finishes, and whenever no contact is
    // found.
    val contactName = callerContact?.name ?: stringResource(R.string.contact_fallback)
    val avatarPath = callerContact?.avatarPath

    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        when (callState.phase) {
            CallPhase.INCOMING_RINGING -> {
                IncomingCallScreen(
                    contactName = contactName,
                    avatarPath = avatarPath,
                    isVideoCall = callState.isVideoEnabled,
                    onAccept = {
                        val hasAudio = ContextCompat.checkSelfPermission(
                            context, Manifest.permission.RECORD_AUDIO,
                        ) == PackageManager.PERMISSION_GRANTED
                        val hasCam = !callState.isVideoEnabled ||
                            ContextCompat.checkSelfPermission(
                                context, Manifest.permission.CAMERA,
                            ) == PackageManager.PERMISSION_GRANTED
                        when {
                            // Same order as auto-accept: with both permissions granted the call is
                            // answered at once; otherwise the microphone is requested before the
                            // camera.
                            hasAudio && hasCam -> app.voiceCallManager.acceptIncoming()
                            !hasAudio -> {
                                pendingAccept = true
                                recordPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                            }
                            else -> {
                                pendingAccept = true
                                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                            }
                        }
                    },
                    onReject = { app.voiceCallManager.rejectIncoming() },
                )
            }

            CallPhase.SIGNALING_WEBRTC, CallPhase.ACTIVE -> {
                // The Tor camera switch is passed only when the media path is TOR_TCP. The quality
                // cycler additionally needs video to be enabled. In every other case these are
                // passed as null.
                ActiveCallOverlay(
                    contactName = contactName,
                    phase = callState.phase,
                    startedAtMs = callState.startedAtMs,
                    micMuted = callState.isMicMuted,
                    speakerOn = callState.isSpeakerOn,
                    isVideoCall = callState.isVideoEnabled,
                    mediaPath = callState.mediaPath,
                    localVideoTrack = callState.localVideoTrack,
                    remoteVideoTrack = callState.remoteVideoTrack,
                    localTorFrame = callState.localTorVideoJpeg,
                    remoteTorFrame = callState.remoteTorVideoJpeg,
                    torFrontCamera = callState.torVideoFrontCamera,
                    torVideoQuality = callState.torVideoQuality,
                    showCallStats = callState.showCallStats,
                    callStats = callState.callStats,
                    onToggleMic = app.voiceCallManager::toggleMicMute,
                    onToggleSpeaker = app.voiceCallManager::toggleSpeaker,
                    onSwitchTorCamera = if (callState.mediaPath == CallMediaPath.TOR_TCP) {
                        app.voiceCallManager::toggleTorCamera
                    } else {
                        null
                    },
                    onToggleCallStats = app.voiceCallManager::toggleCallStats,
                    onCycleTorVideoQuality = if (callState.mediaPath == CallMediaPath.TOR_TCP &&
                        callState.isVideoEnabled
                    ) {
                        app.voiceCallManager::cycleTorVideoQuality
                    } else {
                        null
                    },
                    onEndCall = app.voiceCallManager::endCall,
                )
            }

            CallPhase.ENDED -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.surface),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // If no end reason is given, the generic disconnected text is shown.
                    Text(
                        text = callState.endReason ?: stringResource(R.string.call_disconnected),
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }

            else -> {
                // Any phase not handled above shows a spinner with the connecting text.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.surface),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator()
                    Text(
                        text = stringResource(R.string.call_connecting),
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
        }
    }
}
