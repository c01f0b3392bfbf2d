package com.minovel.cloudphone

import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CompatibleMicrophoneSourceTest {
    @Test
    fun handsFramesToTheListenerUntilStopped() {
        val frames = AtomicInteger()
        val source = CompatibleMicrophoneSource()
        assertTrue(source.create(44_100, false, false, false))
        source.start { frames.incrementAndGet() }
        waitFor { frames.get() > 0 }
        source.stop()
        assertFalse(source.isRunning())
        val count = frames.get()
        Thread.sleep(100)
        assertEquals(count, frames.get())
    }
}
