package com.minovel.cloudphone

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

/** Started by the controller app with [ACTION_START] or [ACTION_STOP]; each state is logged. */
class CameraStreamService : Service() {
    private lateinit var manager: CameraStreamManager

    override fun onCreate() {
        super.onCreate()
        manager = CameraStreamManager(this) { sessionId, state, error ->
            Log.i(TAG, "session=$sessionId state=$state error=$error")
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> manager.start(
                intent.getStringArrayExtra("urls")?.toList().orEmpty(),
                intent.getStringExtra("facing").orEmpty(),
                intent.getBooleanExtra("audio", false),
                intent.getStringExtra("sessionId").orEmpty(),
            )
            ACTION_STOP -> manager.stop(intent.getStringExtra("sessionId").orEmpty())
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        manager.stop()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val ACTION_START = "com.minovel.cloudphone.START"
        const val ACTION_STOP = "com.minovel.cloudphone.STOP"
        private const val TAG = "CameraStreamService"
    }
}
