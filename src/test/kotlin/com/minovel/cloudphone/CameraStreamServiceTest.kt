package com.minovel.cloudphone

import android.content.Intent
import java.net.ServerSocket
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CameraStreamServiceTest {
    private fun logged(state: String) =
        ShadowLog.getLogsForTag("CameraStreamService").any { it.msg == "session=s1 state=$state error=" }

    @Test
    fun startsAndStopsASessionFromIntents() = ServerSocket(0).use { server ->
        ShadowLog.stream = System.out
        val start = Intent(CameraStreamService.ACTION_START).putExtra("urls", arrayOf(url(closedPort()), url(server.localPort)))
            .putExtra("facing", "front").putExtra("audio", true).putExtra("sessionId", "s1")
        val service = Robolectric.buildService(CameraStreamService::class.java, start).create().startCommand(0, 1)
        waitFor { logged("publishing") }
        server.soTimeout = 5_000
        server.accept().apply { soTimeout = 5_000 }.getInputStream().use { input ->
            assertTrue(input.read(ByteArray(4096)) > 0)
            service.withIntent(Intent(CameraStreamService.ACTION_STOP).putExtra("sessionId", "s1")).startCommand(0, 2)
            assertTrue(logged("idle"))
            // PCM bytes already sent are read before the close shows.
            while (input.read(ByteArray(65_536)) != -1) Unit
        }
    }
}
