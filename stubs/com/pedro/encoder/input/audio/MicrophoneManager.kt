// Stand-in for RootEncoder's MicrophoneManager: real 16-bit PCM capture through the host's
// AudioRecord. The echo canceler and noise suppressor effects are left out.
package com.pedro.encoder.input.audio

import android.media.AudioFormat
import android.media.AudioRecord
import com.pedro.encoder.Frame
import kotlin.concurrent.thread

class MicrophoneManager(private val getMicrophoneData: GetMicrophoneData) {
    var maxInputSize = 4096
    @Volatile
    var isRunning = false
        private set
    private var audioRecord: AudioRecord? = null
    private var captureThread: Thread? = null

    fun createMicrophone(
        audioSource: Int,
        sampleRate: Int,
        isStereo: Boolean,
        echoCanceler: Boolean,
        noiseSuppressor: Boolean,
    ): Boolean {
        val channel = if (isStereo) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO
        val minSize = AudioRecord.getMinBufferSize(sampleRate, channel, AudioFormat.ENCODING_PCM_16BIT)
        audioRecord = runCatching {
            AudioRecord(audioSource, sampleRate, channel, AudioFormat.ENCODING_PCM_16BIT, maxOf(minSize, maxInputSize))
        }.getOrNull()
        return audioRecord?.state == AudioRecord.STATE_INITIALIZED
    }

    fun start() {
        val record = audioRecord ?: return
        record.startRecording()
        isRunning = true
        captureThread = thread(name = "MicrophoneManager") {
            while (isRunning) {
                // A new buffer for each read, since the listener may keep the frame.
                val buffer = ByteArray(maxInputSize)
                val read = record.read(buffer, 0, buffer.size)
                if (read > 0 && isRunning) {
                    getMicrophoneData.inputPCMData(Frame(buffer, 0, read))
                }
            }
        }
    }

    fun stop() {
        isRunning = false
        audioRecord?.stop()
        // Joined, so that no frame is handed on once stop returns.
        captureThread?.join()
        audioRecord?.release()
        audioRecord = null
    }
}
