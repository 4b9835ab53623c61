/*
 * Checks the download notification in two ways: through a running DownloadService, whose buttons
 * are pressed by replaying their pending intents, and directly through DownloadNotifier.build with
 * fixed DownloadState values. The service test needs a transfer still in flight, so it serves a
 * 400 000-byte zip from a throttled store stub. It waits for the shared repository to report
 * running before it creates the service. Each press reads the latest foreground notification, so
 * the pause, resume, cancel order also checks that the buttons are rebuilt after every state
 * change.
 */
package ru.quanoro.installer.download

import android.app.Notification
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.quanoro.installer.TestSupport
import ru.quanoro.installer.TestSupport.app
import ru.quanoro.installer.TestSupport.await

/** J5: the download notification and the foreground service its buttons reach. */
@RunWith(RobolectricTestRunner::class)
class NotifierTest {
    /**
     * Throttled to 100 000 bytes per second, so the 400 000-byte file takes about four seconds and
     * is still running while the buttons are pressed; first is the server, second the folder it
     * serves from.
     */
    private val store = TestSupport.startStore(bytesPerSecond = 100_000)

    @After fun stop() = store.first.stop()

    /**
     * A missing EXTRA_TEXT becomes the text null through Kotlin's nullable toString, so the
     * comparison fails instead of throwing.
     */
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    /**
     * orEmpty covers a notification built with no actions, as the idle state expects.
     */
    private fun Notification.buttons() = actions.orEmpty().map { it.title.toString() }

    @Test
    fun serviceShowsProgressAndItsButtonsReachTheDownload() {
        // A fixed seed gives repeatable random bytes that do not compress, so the zip stays near
        // 400 000 bytes and the throttle keeps the download long enough.
        File(store.second, "big.apk").writeBytes(TestSupport.zip(mapOf("a.bin" to kotlin.random.Random(2).nextBytes(400_000))))
        val repo = app.downloads
        repo.enqueue("", "${store.first.base()}/files/big.apk")
        await { repo.state.value.running }
        // Created only once the repository reports running, so the notification it posts is the
        // one asserted below with the pause and cancel buttons.
        val controller = Robolectric.buildService(DownloadService::class.java).create()
        val service = shadowOf(controller.get())
        fun press(button: String) {
            val n = service.lastForegroundNotification
            val action = n.actions.first { it.title == button }
            // Replays a tap: the button's pending intent is unwrapped and its saved intent is
            // delivered to onStartCommand.
            controller.withIntent(shadowOf(action.actionIntent).savedIntent).startCommand(0, 1)
        }
        assertEquals(listOf("Пауза", "Отмена"), service.lastForegroundNotification.buttons())
        press("Пауза")
        // Both must hold: the repository turns paused first, and the notification is polled until
        // its first button has become resume.
        await { repo.state.value.paused && service.lastForegroundNotification.buttons().first() == "Продолжить" }
        press("Продолжить")
        await { repo.state.value.running && service.lastForegroundNotification.buttons().first() == "Пауза" }
        press("Отмена")
        // Nothing runs or waits any more: the service stops itself.
        await { service.isStoppedBySelf }
        // Cancelling also deletes the partial file, so the apks folder ends up empty.
        assertTrue(File(app.filesDir, "apks").list()!!.isEmpty())
    }

    @Test
    fun textAndButtonsFollowTheState() {
        val n = DownloadNotifier(app)
        val mb = 1024L * 1024
        // 1 MB of 4 MB at 1 MB/s leaves 3 MB, hence three seconds in the text; 1 of 4 is 25
        // percent progress.
        val running = n.build(DownloadState(running = true, title = "game.apk", received = mb, total = 4 * mb, bytesPerSecond = mb))
        assertEquals("game.apk", running.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("1.0 МБ / 4.0 МБ · 1.0 МБ/с · осталось 3 с", running.text())
        assertEquals(25, running.extras.getInt(Notification.EXTRA_PROGRESS))
        assertEquals(listOf("Пауза", "Отмена"), running.buttons())
        val paused = n.build(DownloadState(paused = true, title = "game.apk", received = mb, total = 4 * mb))
        assertEquals("Пауза · 1.0 МБ", paused.text())
        assertEquals(listOf("Продолжить", "Отмена"), paused.buttons())
        // Without a total only the received amount shows, 2048 bytes as 2.0 КБ, and the bar is
        // indeterminate.
        val unknownSize = n.build(DownloadState(running = true, received = 2048))
        assertEquals("2.0 КБ", unknownSize.text())
        assertTrue(unknownSize.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE))
        // Neither running nor paused: the notification has no buttons and no ongoing flag, so it
        // can be swiped away.
        val idle = n.build(DownloadState())
        assertEquals("Скачивание", idle.text())
        assertEquals(emptyList<String>(), idle.buttons())
        assertEquals(0, idle.flags and Notification.FLAG_ONGOING_EVENT)
    }
}
