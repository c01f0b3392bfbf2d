package com.minovel.cloudphone

import android.media.MediaRecorder
import com.pedro.encoder.Frame
import com.pedro.encoder.input.audio.GetMicrophoneData
import com.pedro.encoder.input.audio.MicrophoneManager
import com.pedro.library.util.sources.audio.AudioSource

/**
 * Audio source backed by RootEncoder's [MicrophoneManager], forwarding PCM
 * frames to the registered [GetMicrophoneData] listener.
 */
class CompatibleMicrophoneSource : AudioSource(), GetMicrophoneData {
    /**
     * Passes itself as the listener, so captured frames reach inputPCMData below.
     */
    private val microphone = MicrophoneManager(this)

    override fun create(
        sampleRate: Int,
        isStereo: Boolean,
        echoCanceler: Boolean,
        noiseSuppressor: Boolean,
    ): Boolean =
        microphone.createMicrophone(
            MediaRecorder.AudioSource.MIC,
            sampleRate,
            isStereo,
            echoCanceler,
            noiseSuppressor,
        )

    override fun start(getMicrophoneData: GetMicrophoneData) {
        // The listener is set before capture begins, so early frames are not lost. A repeated
        // start only rebinds the listener.
        this.getMicrophoneData = getMicrophoneData
        if (!microphone.isRunning) {
            microphone.start()
        }
    }

    override fun stop() {
        // The listener is cleared first, so frames arriving during shutdown are dropped.
        getMicrophoneData = null
        if (microphone.isRunning) {
            microphone.stop()
        }
    }

    override fun isRunning(): Boolean = microphone.isRunning

    override fun release() = stop()

    override fun getMaxInputSize(): Int = microphone.maxInputSize

    override fun setMaxInputSize(size: Int) {
        microphone.maxInputSize = size
    }

    override fun inputPCMData(frame: Frame) {
        getMicrophoneData?.inputPCMData(frame)
    }
}
