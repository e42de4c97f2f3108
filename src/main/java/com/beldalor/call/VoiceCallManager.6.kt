package com.beldalor.call

import com.beldalor.BeldaLorApp
import com.beldalor.R
import com.beldalor.crypto.SessionCrypto
import com.beldalor.util.MeshLog
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class VoiceCallManager {

    private lateinit var app: BeldaLorApp
    private lateinit var scope: CoroutineScope
    private lateinit var mediaSetupMutex: Mutex
    private lateinit var _state: MutableStateFlow<VoiceCallState>
    private lateinit var audio: VoiceCallAudio
    private lateinit var incomingRinger: IncomingCallRinger
    private val micCaptureMuted = AtomicBoolean(false)

    // LAN voice media (WiFi UDP + Opus)
    private var audioSessionGeneration = 0
    private var udp: VoiceUdpTransport? = null
    private var jitterBuffer: VoiceJitterBuffer? = null
    private var opusCodec: OpusVoiceCodec? = null

    private var ringTimeoutJob: Job? = null

    /** Starts LAN call media while holding the media setup lock. */
    private suspend fun beginActiveCallLan(base: VoiceCallState) {
        mediaSetupMutex.withLock {
            beginActiveCallLanLocked(base)
        }
    }

    /**
     * Callers must hold mediaSetupMutex; beginActiveCallLan is the locked entry point.
     */
    private suspend fun beginActiveCallLanLocked(base: VoiceCallState) {
        val callId = base.callId ?: return
        // If the peer's TCP port is unknown, it is assumed to match the local one, so both voice
        // ports derive from the same value.
        val peerTcp = base.peerTcpPort ?: app.settingsRepository.tcpPort
        val contactId = base.contactId
        val localTcp = app.settingsRepository.tcpPort
        val localVoice = VoiceUdpTransport.voicePortForTcp(localTcp)
        val remoteVoice = VoiceUdpTransport.voicePortForTcp(peerTcp)
        // Without a resolvable host or callId this returns before touching the ringer, media or
        // state, so the phase stays unchanged.
        val host = resolveLanPeerHost(base) ?: return
        // The ring timeout and ringer stop before media starts, so an active call cannot time out
        // or keep ringing.
        ringTimeoutJob?.cancel()
        incomingRinger.stop()
        stopLanAudio()
        releaseWebRtc()
        // Crypto is null when there is no contactId, no stored contact, or no public key.
        val crypto = contactId?.let { cid ->
            app.contactRepository.getById(cid)?.publicKey?.let { pk ->
                SessionCrypto(app.identityManager, pk)
            }
        }
        // The generation is bumped before the new jitter buffer captures it, so playback callbacks
        // from an earlier session stop calling playFrame once this session begins.
        audioSessionGeneration++
        val sessionGen = audioSessionGeneration
        val codec = OpusVoiceCodec(28_000)
        // 640-byte PCM frames; playback is skipped once a newer audio session has started.
        val jitter = VoiceJitterBuffer(640, scope, { pcm ->
            if (sessionGen == audioSessionGeneration) {
                audio.playFrame(pcm)
            }
        }, 2, 10)
        opusCodec = codec
        jitterBuffer = jitter
        val transport = VoiceUdpTransport(localVoice, scope)
        udp = transport
        val speaker = audio.defaultSpeakerForDevice()
        try {
            audio.prepareForCall(speaker)
            jitter.start()
            audio.startPlayback()
            transport.start(
                expectedCallId = callId,
                crypto = crypto,
                onOpusFrame = { seq, data ->
                    // Payloads of exactly one PCM frame are raw audio, anything else is Opus.
                    val pcm = if (data.size == 640) {
                        data
                    } else {
                        codec.decode(data)
                    }
                    pcm?.let { jitter.push(seq, it) }
                },
                onCallComplete = {
                    scope.launch { runLanCallCompletion(callId) }
                }
            )
            // The mute flag is reset here to match micMuted = false in the published state.
            micCaptureMuted.set(false)
            audio.startCapture { pcmFrame ->
                sendCapturedVoiceFrame(pcmFrame, codec) { opus ->
                    transport.sendOpusFrame(callId, opus, host, remoteVoice)
                }
            }
        } catch (e: Exception) {
            // Any start-up failure ends the call with an audio error, so ACTIVE is never
            // published.
            MeshLog.e("beginActiveCallLan audio failed", e)
            endCallInternal(callId, true, app.getString(R.string.call_audio_error))
            return
        }
        resetMediaCounters()
        _state.value = base.copy(
            phase = CallPhase.ACTIVE,
            connectedAtMs = System.currentTimeMillis(),
            speakerOn = speaker,
            mediaPath = CallMediaPath.LAN_UDP,
            micMuted = false,
            errorMessage = null,
            remoteScreenShare = null,
            voicePathBanner = null,
            statsPollingAvailable = app.settingsRepository.isCallStatsEnabled
        )
        startCallStatsMonitor()
        MeshLog.i("LAN voice call active $callId (speaker=$speaker)")
    }

}
