// Stand-in for RootEncoder's AudioSource: only what CompatibleMicrophoneSource overrides and the
// listener that it sets.
package com.pedro.library.util.sources.audio

import com.pedro.encoder.input.audio.GetMicrophoneData

abstract class AudioSource {
    protected var getMicrophoneData: GetMicrophoneData? = null

    abstract fun create(sampleRate: Int, isStereo: Boolean, echoCanceler: Boolean, noiseSuppressor: Boolean): Boolean
    abstract fun start(getMicrophoneData: GetMicrophoneData)
    abstract fun stop()
    abstract fun isRunning(): Boolean
    abstract fun release()
    abstract fun getMaxInputSize(): Int
    abstract fun setMaxInputSize(size: Int)
}
