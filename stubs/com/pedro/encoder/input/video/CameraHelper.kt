// Stand-in for RootEncoder's CameraHelper: only the camera facing; the camera helpers are left out.
package com.pedro.encoder.input.video

object CameraHelper {
    enum class Facing { BACK, FRONT }
}
