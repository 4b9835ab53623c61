/*
 * Keeps a foreground notification in step with the app's shared download state and turns
 * notification actions into calls on that shared object. The collector redraws the notification on
 * each state change and ends the service once the state is neither running nor paused.
 */
package ru.quanoro.installer.download

import android.app.Service
import android.content.Intent
import android.os.IBinder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import ru.quanoro.installer.QuanoroApp

/**
 * Foreground service that shows the current download's notification and forwards
 * pause/resume/cancel actions to the app's downloads; it stops itself once nothing
 * is running or paused.
 */
class DownloadService : Service() {
    companion object {
        const val ACTION_PAUSE = "ru.quanoro.installer.DOWNLOAD_PAUSE"
        const val ACTION_RESUME = "ru.quanoro.installer.DOWNLOAD_RESUME"
        const val ACTION_CANCEL = "ru.quanoro.installer.DOWNLOAD_CANCEL"
    }

    /**
     * Main.immediate keeps startForeground and stopSelf on the main thread, and SupervisorJob
     * stops one failed child from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var notifier: DownloadNotifier

    override fun onCreate() {
        super.onCreate()
        notifier = DownloadNotifier(this)
        val app = application as QuanoroApp
        // Foreground starts at once with the current value, before the collector's first emission.
        startForeground(DownloadNotifier.ID, notifier.build(app.downloads.state.value))
        scope.launch {
            app.downloads.state.collect { s ->
                if (!s.running && !s.paused) {
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                } else {
                    // Refresh the foreground notification with the latest state.
                    startForeground(DownloadNotifier.ID, notifier.build(s))
                }
            }
        }
    }

    /**
     * A null intent on sticky restart, or an unknown action, matches no branch and changes
     * nothing.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val app = application as QuanoroApp
        when (intent?.action) {
            ACTION_PAUSE -> app.downloads.pause()
            ACTION_RESUME -> app.downloads.resume()
            ACTION_CANCEL -> app.downloads.cancelCurrent()
        }
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Stops the state collection so it cannot touch the notifier after destruction.
        scope.cancel()
        super.onDestroy()
    }
}
