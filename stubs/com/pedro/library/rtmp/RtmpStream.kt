// Stand-in for RootEncoder's RtmpStream: no encoder and no RTMP protocol. It opens a real TCP
// connection to the URL's host and port and writes the audio source's PCM frames to it.
package com.pedro.library.rtmp

import android.content.Context
import com.pedro.common.ConnectChecker
import com.pedro.library.util.sources.audio.AudioSource
import com.pedro.library.util.sources.video.Camera2Source
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import kotlin.concurrent.thread

class RtmpStream(
    context: Context,
    private val connectChecker: ConnectChecker,
    val videoSource: Camera2Source,
    private val audioSource: AudioSource,
) {
    private var reTries = 0
    private var socket: Socket? = null
    private var connected = false
    private var released = false

    val streamClient = StreamClient()

    inner class StreamClient {
        fun setReTries(reTries: Int) {
            this@RtmpStream.reTries = reTries
        }
    }

    fun prepareVideo(width: Int, height: Int, bitrate: Int, fps: Int, iFrameInterval: Int, rotation: Int) = true

    fun prepareAudio(sampleRate: Int, isStereo: Boolean, bitrate: Int) =
        audioSource.create(sampleRate, isStereo, false, false)

    fun startStream(url: String) {
        connectChecker.onConnectionStarted(url)
        thread(name = "RtmpStream") {
            var failure: Exception? = null
            repeat(reTries + 1) {
                try {
                    val uri = URI(url)
                    val connection = Socket()
                    // Set under the lock, so that release() can close a connect in progress.
                    synchronized(this) {
                        if (released) return@thread
                        socket = connection
                    }
                    connection.connect(InetSocketAddress(uri.host, if (uri.port == -1) 1935 else uri.port))
                    synchronized(this) {
                        if (released) return@thread
                        connected = true
                        connectChecker.onConnectionSuccess()
                        audioSource.start { frame ->
                            runCatching { connection.getOutputStream().write(frame.buffer, frame.offset, frame.size) }
                        }
                    }
                    return@thread
                } catch (error: Exception) {
                    failure = error
                }
            }
            synchronized(this) {
                if (!released) connectChecker.onConnectionFailed(failure?.message ?: "$failure")
            }
        }
    }

    fun release() {
        val wasConnected = synchronized(this) {
            if (released) return
            released = true
            connected
        }
        // Closed first, since that ends a pending connect or frame write.
        runCatching { socket?.close() }
        audioSource.stop()
        if (wasConnected) connectChecker.onDisconnect()
    }
}
