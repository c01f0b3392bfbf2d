// Stand-in for RootEncoder's Frame: one PCM buffer, without the flags of encoded frames.
package com.pedro.encoder

class Frame(val buffer: ByteArray, val offset: Int, val size: Int)
