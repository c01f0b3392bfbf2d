package com.minovel.cloudphone

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import com.pedro.common.ConnectChecker
import com.pedro.encoder.input.video.CameraHelper
import com.pedro.library.rtmp.RtmpStream
import com.pedro.library.util.sources.audio.AudioSource
import com.pedro.library.util.sources.audio.NoAudioSource
import com.pedro.library.util.sources.video.Camera2Source
import java.net.Inet4Address
import java.net.InetAddress
import java.net.URI

class CameraStreamManager(
    private val context: Context,
    private val stateCallback: (sessionId: String, state: String, error: String) -> Unit,
) : ConnectChecker {
    private var stream: RtmpStream? = null
    private var activeSessionId: String = ""
    private var activeFacing: String = "back"
    private var activeAudioEnabled = false
    private var publishURLs: List<String> = emptyList()
    private var publishURLIndex: Int = 0
    private var stopping = false
    private var switchingURL = false
    private val mainHandler = Handler(Looper.getMainLooper())

    fun start(
        candidates: List<String>,
        facing: String,
        audioEnabled: Boolean,
        sessionId: String,
    ) {
        stop(notify = false)
        activeSessionId = sessionId
        activeFacing = facing
        activeAudioEnabled = audioEnabled
        // Duplicates are dropped so a failing endpoint is not tried twice. Same-network hosts are
        // moved to the front.
        publishURLs = prioritizeLAN(candidates.distinct())
        publishURLIndex = 0
        // Must be cleared after stop(), or onConnectionFailed and tryNextURL would ignore every
        // failure of this session.
        stopping = false
        startCurrentURL()
    }

    private fun startCurrentURL() {
        val publishURL = publishURLs.getOrNull(publishURLIndex)
        if (publishURL == null) {
            stateCallback(activeSessionId, "error", "没有可用的 RTMP 推流地址")
            stop(notify = false)
            return
        }
        // Outside the try, so a stream whose preparation throws is still released.
        var rtmpStream: RtmpStream? = null
        try {
            val source = Camera2Source(context)
            val targetFacing = if (activeFacing == "front") {
                CameraHelper.Facing.FRONT
            } else {
                CameraHelper.Facing.BACK
            }
            if (source.cameraFacing != targetFacing) {
                source.switchCamera()
            }
            val audioSource: AudioSource = if (activeAudioEnabled) {
                CompatibleMicrophoneSource()
            } else {
                NoAudioSource()
            }
            rtmpStream = RtmpStream(context, this, source, audioSource)
            val videoReady = rtmpStream.prepareVideo(
                1280,
                720,
                2_000_000,
                30,
                1,
                90,
            )
            val audioReady = rtmpStream.prepareAudio(44_100, false, 64_000)
            // An encoder failure is reported at once instead of moving to the next URL, because
            // encoder setup does not depend on the address.
            if (!videoReady || !audioReady) {
                rtmpStream.release()
                stateCallback(activeSessionId, "error", "摄像头编码器初始化失败")
                return
            }
            // With the client's own retries off, a failed connect reaches onConnectionFailed right
            // away and the next candidate is tried.
            rtmpStream.streamClient.setReTries(0)
            stream = rtmpStream
            stateCallback(activeSessionId, "starting", "")
            rtmpStream.startStream(publishURL)
        } catch (error: Exception) {
            rtmpStream?.release()
            stream = null
            tryNextURL(error.message ?: "摄像头启动失败")
        }
    }

    fun stop(sessionId: String = "", notify: Boolean = true) {
        // A stop aimed at another session is ignored. A blank sessionId stops whatever is active.
        if (sessionId.isNotBlank() && activeSessionId.isNotBlank() && sessionId != activeSessionId) {
            return
        }
        stopping = true
        val finishedSessionId = activeSessionId
        try {
            stream?.release()
        } catch (_: Exception) {
        }
        stream = null
        activeSessionId = ""
        publishURLs = emptyList()
        publishURLIndex = 0
        switchingURL = false
        if (notify && finishedSessionId.isNotBlank()) {
            stateCallback(finishedSessionId, "idle", "")
        }
    }

    override fun onConnectionStarted(url: String) {
        stateCallback(activeSessionId, "starting", "")
    }

    override fun onConnectionSuccess() {
        stateCallback(activeSessionId, "publishing", "")
    }

    override fun onConnectionFailed(reason: String) {
        if (!stopping) {
            tryNextURL(reason)
        }
    }

    override fun onDisconnect() {
        // While switching URLs, the disconnect caused by releasing the old stream must not be
        // reported as idle.
        if (!stopping && !switchingURL && activeSessionId.isNotBlank()) {
            stateCallback(activeSessionId, "idle", "")
        }
    }

    override fun onAuthError() {
        stateCallback(activeSessionId, "error", "RTMP 鉴权失败")
        stop(notify = false)
    }

    override fun onAuthSuccess() = Unit

    override fun onNewBitrate(bitrate: Long) = Unit

    private fun tryNextURL(reason: String) {
        if (stopping || activeSessionId.isBlank()) return
        // Once the last candidate fails, its reason is reported as the session error.
        if (publishURLIndex + 1 >= publishURLs.size) {
            stateCallback(activeSessionId, "error", reason)
            stop(notify = false)
            return
        }
        val sessionId = activeSessionId
        switchingURL = true
        try {
            stream?.release()
        } catch (_: Exception) {
        }
        stream = null
        publishURLIndex += 1
        // The restart runs later on the main looper. It is dropped if the session was stopped or
        // replaced in the meantime.
        mainHandler.post {
            if (activeSessionId == sessionId && !stopping) {
                switchingURL = false
                stateCallback(activeSessionId, "starting", "")
                startCurrentURL()
            }
        }
    }

    /** Prefer the RTMP endpoints that share the phone's current LAN route. */
    private fun prioritizeLAN(urls: List<String>): List<String> {
        val sameNetwork = urls.filter(::isSameLocalNetwork)
        if (sameNetwork.isEmpty()) return urls
        // Relative order is kept within each group. For example, [A, B, C] where only C matches
        // becomes [C, A, B].
        return sameNetwork + urls.filterNot(sameNetwork::contains)
    }

    private fun isSameLocalNetwork(rawURL: String): Boolean {
        // A malformed URL is simply not preferred.
        val host = runCatching { URI(rawURL).host }.getOrNull() ?: return false
        val remote = parseIPv4Literal(host) ?: return false
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val network = connectivity.activeNetwork ?: return false
        val properties = connectivity.getLinkProperties(network)
        return properties?.linkAddresses.orEmpty().any { linkAddress ->
            val local = linkAddress.address as? Inet4Address ?: return@any false
            samePrefix(local.address, remote.address, linkAddress.prefixLength)
        }
    }

    private fun parseIPv4Literal(host: String): Inet4Address? {
        val parts = host.split('.')
        if (parts.size != 4) {
            return null
        }
        val bytes = ByteArray(4)
        for (index in parts.indices) {
            val value = parts[index].toIntOrNull() ?: return null
            if (value !in 0..255) {
                return null
            }
            bytes[index] = value.toByte()
        }
        // Four input bytes always yield an Inet4Address.
        return InetAddress.getByAddress(bytes) as? Inet4Address
    }

    private fun samePrefix(left: ByteArray, right: ByteArray, prefixLength: Int): Boolean {
        if (left.size != right.size || prefixLength !in 0..32) {
            return false
        }
        for (bitIndex in 0 until prefixLength) {
            val byteIndex = bitIndex / 8
            val mask = 1 shl (7 - (bitIndex % 8))
            if ((left[byteIndex].toInt() and mask) != (right[byteIndex].toInt() and mask)) {
                return false
            }
        }
        return true
    }
}
