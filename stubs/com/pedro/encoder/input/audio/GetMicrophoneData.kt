// Stand-in for RootEncoder's GetMicrophoneData: only the PCM callback.
package com.pedro.encoder.input.audio

import com.pedro.encoder.Frame

fun interface GetMicrophoneData {
    fun inputPCMData(frame: Frame)
}
