/*
 * Builds the download notification from a DownloadState and routes its buttons to DownloadService.
 * The constructor registers a low-importance channel before anything is posted. build derives the
 * text, progress bar and buttons from the state's running and paused flags. ensureService starts
 * the service in foreground mode. Tapping the notification reopens MainActivity with a "tab" extra
 * of 2.
 */
package ru.quanoro.installer.download

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import ru.quanoro.installer.MainActivity
import ru.quanoro.installer.R
import ru.quanoro.installer.ui.formatEta
import ru.quanoro.installer.ui.formatSize
import ru.quanoro.installer.ui.formatSpeed

/**
 * Строит уведомления скачивания с кнопками Пауза/Отмена/Продолжить. Действия идут
 * в [DownloadService].
 */
class DownloadNotifier(private val context: Context) {

    companion object {
        const val CHANNEL = "quanoro_downloads"
        const val ID = 41
    }

    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * This runs on every construction. Re-creating an existing channel id does not reset the
     * user's settings for it.
     */
    init {
        val ch = NotificationChannel(CHANNEL, "Скачивание QUANORO", NotificationManager.IMPORTANCE_LOW)
        ch.setShowBadge(false)
        manager.createNotificationChannel(ch)
    }

    fun build(state: DownloadState): Notification {
        val open = PendingIntent.getActivity(
            context, 0,
            Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("tab", 2)
            },
            pendingFlags(),
        )
        // The progress fraction is scaled to a percentage, so 0.374 becomes 37. With an unknown
        // total, the value stays 0.
        val pct = if (state.total > 0) (state.progress * 100).toInt() else 0
        val speed = if (state.running) formatSpeed(state.bytesPerSecond) else ""
        val eta = if (state.running) formatEta(state.received, state.total, state.bytesPerSecond) else ""
        // A paused state takes priority over running. With a known total the text reads "received
        // / total", followed by speed and ETA only when they are non-blank. An unknown total shows
        // only the bytes received, and an idle state shows the default label.
        val meta = when {
            state.paused -> "Пауза · ${formatSize(state.received)}"
            state.running && state.total > 0 ->
                "${formatSize(state.received)} / ${formatSize(state.total)}" +
                    (if (speed.isNotBlank()) " · $speed" else "") +
                    (if (eta.isNotBlank()) " · $eta" else "")
            state.running -> formatSize(state.received)
            else -> "Скачивание"
        }

        val builder = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(state.title.ifBlank { "Скачивание" })
            .setContentText(meta)
            .setContentIntent(open)
            .setOnlyAlertOnce(true)
            .setOngoing(state.running || state.paused)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)

        // A known total gives a determinate bar, including while paused. An unknown total gives an
        // indeterminate bar only while running, and no bar otherwise.
        if (state.total > 0) builder.setProgress(100, pct, false)
        else if (state.running) builder.setProgress(0, 0, true)

        if (state.running) {
            // Each action has a fixed request code. Cancel uses 2 in both branches, and
            // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent in place.
            builder.addAction(0, "Пауза", serviceAction(DownloadService.ACTION_PAUSE, 1))
            builder.addAction(0, "Отмена", serviceAction(DownloadService.ACTION_CANCEL, 2))
        } else if (state.paused) {
            builder.addAction(0, "Продолжить", serviceAction(DownloadService.ACTION_RESUME, 3))
            builder.addAction(0, "Отмена", serviceAction(DownloadService.ACTION_CANCEL, 2))
        }
        return builder.build()
    }

    /** Поднимает foreground-сервис скачивания. */
    fun ensureService() {
        // Under Android rules, a service started this way must call startForeground shortly after
        // it starts.
        context.startForegroundService(Intent(context, DownloadService::class.java))
    }

    private fun serviceAction(action: String, request: Int): PendingIntent {
        val intent = Intent(context, DownloadService::class.java).setAction(action)
        return PendingIntent.getService(context, request, intent, pendingFlags())
    }

    /**
     * FLAG_IMMUTABLE is mandatory for apps targeting Android 12 or later.
     */
    private fun pendingFlags(): Int =
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
}
