// Stand-in for RootEncoder's Camera2Source. The camera is a device, so this opens none and
// captures nothing: it only keeps which camera is chosen.
package com.pedro.library.util.sources.video

import android.content.Context
import com.pedro.encoder.input.video.CameraHelper.Facing

class Camera2Source(context: Context) {
    var cameraFacing = Facing.BACK
        private set

    fun switchCamera() {
        cameraFacing = if (cameraFacing == Facing.BACK) Facing.FRONT else Facing.BACK
    }
}
