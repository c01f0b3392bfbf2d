// Stand-in for RootEncoder's NoAudioSource: an audio source that captures nothing.
package com.pedro.library.util.sources.audio

import com.pedro.encoder.input.audio.GetMicrophoneData

class NoAudioSource : AudioSource() {
    override fun create(sampleRate: Int, isStereo: Boolean, echoCanceler: Boolean, noiseSuppressor: Boolean) = true
    override fun start(getMicrophoneData: GetMicrophoneData) = Unit
    override fun stop() = Unit
    override fun isRunning() = false
    override fun release() = Unit
    override fun getMaxInputSize() = 0
    override fun setMaxInputSize(size: Int) = Unit
}
