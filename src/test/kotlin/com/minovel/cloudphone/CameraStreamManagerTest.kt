package com.minovel.cloudphone

import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.os.Looper
import com.pedro.encoder.input.video.CameraHelper
import com.pedro.library.rtmp.RtmpStream
import java.net.*
import java.util.Collections
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf

// The next candidate is started on the main looper, so it runs while the test waits.
fun waitFor(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

// A loopback port where nothing listens.
fun closedPort() = ServerSocket(0).use { it.localPort }

fun url(port: Int, host: String = "127.0.0.1") = "rtmp://$host:$port/live/x"

@RunWith(RobolectricTestRunner::class)
class CameraStreamManagerTest {
    private val states = Collections.synchronizedList(mutableListOf<String>())
    private val manager = CameraStreamManager(getApplication()) { id, state, error -> states += "$id $state $error".trim() }

    private fun start(server: ServerSocket, sessionId: String, vararg before: String) {
        manager.start(listOf(*before, url(server.localPort)), "front", false, sessionId)
        waitFor { "$sessionId publishing" in states }
        server.soTimeout = 5_000
    }

    private fun assertClosedBy(server: ServerSocket, stop: () -> Unit) = server.accept().use {
        stop()
        it.soTimeout = 5_000
        assertEquals(-1, it.getInputStream().read())
    }

    @Test
    fun publishesThroughTheFirstReachableCandidateWithTheChosenCamera() = ServerSocket(0).use { server ->
        start(server, "s1", url(closedPort()))
        server.accept().close()
        assertEquals(listOf("s1 starting", "s1 publishing"), states.distinct())
        val stream = CameraStreamManager::class.java.getDeclaredField("stream").apply { isAccessible = true }
        assertEquals(CameraHelper.Facing.FRONT, (stream.get(manager) as RtmpStream).videoSource.cameraFacing)
    }

    @Test
    fun reportsTheLastFailureOnceAndDropsDuplicates() {
        val first = url(closedPort())
        manager.start(listOf(first, first, url(closedPort())), "back", false, "s1")
        waitFor { "s1 error Connection refused" in states }
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        // Two reports for the first candidate and three for the next, none for the duplicate.
        assertEquals(List(5) { "s1 starting" } + "s1 error Connection refused", states)
        manager.start(emptyList(), "back", false, "s2")
        assertEquals("s2 error 没有可用的 RTMP 推流地址", states.last())
    }

    @Test
    fun triesSameNetworkHostsFirst(): Unit = ServerSocket(0).use { other ->
        val connectivity = getApplication().getSystemService(ConnectivityManager::class.java)!!
        val lan = LinkProperties().apply { addLinkAddress(LinkAddress("127.0.0.2/32")) }
        shadowOf(connectivity).setLinkProperties(connectivity.activeNetwork, lan)
        ServerSocket(0, 50, InetAddress.getByName("127.0.0.2")).use { server ->
            manager.start(listOf(url(other.localPort), url(server.localPort, "127.0.0.2")), "back", false, "s1")
            waitFor { "s1 publishing" in states }
            other.soTimeout = 200
            assertThrows(SocketTimeoutException::class.java) { other.accept() }
        }
    }

    @Test
    fun stopsOnlyTheAimedSession() = ServerSocket(0).use { server ->
        start(server, "s1")
        assertClosedBy(server) {
            manager.stop("other")
            assertEquals("s1 publishing", states.last())
            manager.stop("s1")
        }
        assertEquals(listOf("s1 idle"), states.filter { it.endsWith("idle") })
    }

    @Test
    fun reactsToAuthErrorAndDisconnect() = ServerSocket(0).use { server ->
        start(server, "s1")
        assertClosedBy(server) { manager.onAuthError() }
        assertEquals("s1 error RTMP 鉴权失败", states.last())
        start(server, "s2")
        manager.onDisconnect()
        assertEquals("s2 idle", states.last())
    }
}
