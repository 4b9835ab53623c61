/*
 * Tests downloads against a StoreStub on a local port. View-model tests check that a finished file
 * is verified and analysed, and that a checksum mismatch deletes it. Repository tests drive
 * enqueue, pause, resume, cancel and queue edits on app.downloads against a throttled store,
 * polling its state. One UI test drives the same actions through the Проверка tab buttons. Plain
 * tests cover error texts, header parsing and the total size. store is a var because some tests
 * restart it, and the @After stops whichever instance is current.
 */
package ru.quanoro.installer.download

import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.quanoro.installer.QuanoroViewModel
import ru.quanoro.installer.TestSupport
import ru.quanoro.installer.TestSupport.apkBytes
import ru.quanoro.installer.TestSupport.app
import ru.quanoro.installer.TestSupport.await
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Rule
import store.StoreStub

/** J3, J4: downloads from the store stand-in through the view model, the repository and the Проверка tab. */
@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    @get:Rule val compose = createEmptyComposeRule()
    private var store = TestSupport.startStore()
    /**
     * A getter, so it always resolves against the current app's filesDir.
     */
    private val apks get() = File(app.filesDir, "apks")

    @After fun stop() = store.first.stop()

    /**
     * Saved in the store folder as "<id>_<name>". The first test shows that /download/<id> then
     * arrives named <name>. The default bytes carry an armeabi-v7a library, which matches
     * Robolectric's ABI, so the analysis passes.
     */
    private fun catalog(id: Int, name: String, bytes: ByteArray = apkBytes("com.example.$id", 2, 21, listOf("armeabi-v7a"))) =
        File(store.second, "${id}_$name").apply { writeBytes(bytes) }

    @Test
    fun downloadLandsCheckedAndIsAnalysed() {
        catalog(42, "game.apk")
        val model = QuanoroViewModel(app)
        // An empty id is passed, yet the report below still has a catalog checksum.
        model.downloadFromSite("", "${store.first.base()}/download/42")
        await { model.ui.value.report != null }
        val report = model.ui.value.report!!
        // The name comes from Content-Disposition; the checksum from the store API by the URL's id.
        assertEquals(File(apks, "game.apk"), report.file)
        assertEquals(true, report.catalogSha256)
        assertEquals("com.example.42", report.packageName)
        // Only the finished file remains; no .part or .part.meta is left beside it.
        assertEquals(listOf("game.apk"), apks.list()!!.toList())
    }

    @Test
    fun wrongChecksumDeletesTheFileAndShowsTheError() {
        catalog(7, "bad.apk")
        val model = QuanoroViewModel(app)
        // 64 zeros form a well-formed hex SHA-256 that does not match the file.
        model.downloadFromSite("7", "${store.first.base()}/download/7", "0".repeat(64))
        await { model.download.value.error != null }
        assertEquals("SHA-256 не совпал с каталогом QUANORO", model.download.value.error)
        // A checksum failure leaves nothing to resume, and the folder ends up empty.
        assertFalse(model.download.value.resumable)
        assertEquals(emptyList<String>(), apks.list()!!.toList())
        // The failure guide flag is set separately from the error, so it is awaited on its own. No
        // report is produced.
        await { model.ui.value.needsFailureGuide }
        assertNull(model.ui.value.report)
    }

    /**
     * 300_000 random bytes barely compress, so at the throttled 100_000 bytes/s a download takes
     * about 3 s, long enough to pause or queue behind.
     */
    private fun big(name: String) = File(store.second, name).apply {
        writeBytes(TestSupport.zip(mapOf("assets/data.bin" to kotlin.random.Random(1).nextBytes(300_000))))
    }

    /**
     * The restarted store listens on a new free port and resets the API base property.
     */
    private fun slowStore() { store.first.stop(); store = TestSupport.startStore(bytesPerSecond = 100_000) }

    @Test
    fun pauseKeepsThePartAndResumeContinuesItWithRange() {
        slowStore()
        val source = big("slow.apk")
        // The same lazy repository the view model uses.
        val repo = app.downloads
        val url = "${store.first.base()}/files/slow.apk"
        repo.enqueue("", url)
        // More than 50_000 bytes is about half a second at the throttled rate, well before the
        // end.
        await { repo.state.value.received > 50_000 }
        repo.pause()
        await { repo.state.value.paused }
        val part = File(apks, "slow.apk.part")
        assertTrue(part.length() > 0)
        // The meta file keeps the server's etag, which the next test relies on for If-Range.
        assertTrue(File(apks, "slow.apk.part.meta").readText().contains("etag="))
        // Mark the kept prefix: only a ranged resume carries it into the finished file.
        part.writeBytes(part.readBytes().also { it[40] = (it[40] + 1).toByte() })
        repo.resume()
        await { repo.state.value.file != null }
        val done = File(apks, "slow.apk").readBytes()
        // The altered byte survives, so the kept prefix was not fetched again. The matching size
        // shows the rest was appended exactly.
        assertEquals((source.readBytes()[40] + 1).toByte(), done[40])
        assertEquals(source.length(), done.size.toLong())
    }

    @Test
    fun fileChangedOnTheStoreStartsOverDespiteTheKeptPart() {
        slowStore()
        big("moving.apk")
        val repo = app.downloads
        repo.enqueue("", "${store.first.base()}/files/moving.apk")
        await { repo.state.value.received > 50_000 }
        repo.pause()
        await { repo.state.value.paused }
        // A new build under the same name: If-Range no longer matches, so the store sends it whole.
        val fresh = File(store.second, "moving.apk").apply {
            writeBytes(TestSupport.zip(mapOf("assets/new.bin" to kotlin.random.Random(3).nextBytes(200_000))))
        }
        repo.resume()
        await { repo.state.value.file != null }
        // The whole new build arrives, with no stale prefix from the old part.
        assertTrue(fresh.readBytes().contentEquals(File(apks, "moving.apk").readBytes()))
    }

    @Test
    fun queueCancelAndRemove() {
        slowStore()
        listOf("a.apk", "b.apk", "c.apk").forEach(::big)
        val repo = app.downloads
        val (a, b, c) = listOf("a", "b", "c").map { "${store.first.base()}/files/$it.apk" }
        repo.enqueue("", a)
        // b comes before a's worker has fetched anything, and waits all the same.
        repo.enqueue("", b)
        await { repo.state.value.running }
        // Adding b again does not duplicate it, so the queue stays b, c.
        repo.enqueue("", c); repo.enqueue("", b)
        assertEquals(listOf(b, c), repo.state.value.queue.map { it.url })
        repo.removeQueued(c)
        assertEquals(listOf(b), repo.state.value.queue.map { it.url })
        // Cancels a, which is running.
        repo.cancelCurrent()
        // The cancelled part goes and the next queued download starts.
        await { repo.state.value.url == b && repo.state.value.running }
        assertFalse(File(apks, "a.apk.part").exists())
        assertEquals(emptyList<DownloadTask>(), repo.state.value.queue)
        await { repo.state.value.file != null }
        // Only b's finished file is left; a's part was deleted on cancel.
        assertEquals(listOf("b.apk"), apks.list()!!.toList())
    }

    @Test
    fun clientErrorFailsAtOnceOtherFailuresAreRetried() {
        val repo = app.downloads
        // Id 999 is not in the catalog, so the store answers 404. That fails within 5 s instead of
        // being retried.
        repo.enqueue("", "${store.first.base()}/download/999")
        await(5) { repo.state.value.error != null }
        assertEquals("Сервер ответил 404", repo.state.value.error)

        // Nothing listens at first: the failure is retried, and the next try reaches the store.
        big("late.apk")
        val port = store.first.base().substringAfterLast(':').toInt()
        store.first.stop()
        repo.enqueue("", "http://127.0.0.1:$port/files/late.apk")
        // Running and resumable while nothing listens means the failed connection is being retried
        // rather than reported.
        await { repo.state.value.running && repo.state.value.resumable }
        // A new stub on the same port over the same folder. copy keeps the folder, and @After
        // stops this new instance.
        store = store.copy(first = StoreStub(store.second.toPath(), port, 0))
        await { repo.state.value.file != null }
        // A later success clears the error from the failed tries.
        assertNull(repo.state.value.error)
    }

    @Test
    fun noSpaceGetsItsOwnText() {
        // An ENOSPC message gets its own short text and a hint mentioning Продолжить. Other
        // messages pass through unchanged with a null hint.
        val text = DownloadErrors.explain("write failed: ENOSPC (No space left on device)")
        assertEquals("На телефоне закончилось место", text.short)
        assertTrue(text.hint!!.contains("Продолжить"))
        assertEquals(DownloadErrors.Text("Сервер ответил 500", null), DownloadErrors.explain("Сервер ответил 500"))
    }

    @Test
    fun checkTabButtonsDriveTheQueueAndTheDownload() {
        slowStore()
        big("a.apk"); big("b.apk")
        val (a, b) = listOf("a", "b").map { "${store.first.base()}/files/$it.apk" }
        TestSupport.launch(TestSupport.launcher).use { scenario ->
            lateinit var model: QuanoroViewModel
            // Takes the activity's own view model, so the calls below and the buttons on screen
            // share one instance.
            scenario.onActivity { model = ViewModelProvider(it)[QuanoroViewModel::class.java] }
            model.downloadFromSite("", a)
            // Waits until a has bytes, so b goes into the queue instead of starting.
            await { app.downloads.state.value.received > 0 }
            model.downloadFromSite("", b)
            compose.onNodeWithText("Очередь").assertExists()
            // ✕ removes b from the queue.
            compose.onNodeWithText("✕").performClick()
            compose.onNodeWithText("Очередь").assertDoesNotExist()
            // a's progress line is still showing, so a keeps downloading.
            compose.onNodeWithText(" / 293", substring = true).assertExists()

            compose.onNodeWithText("Пауза").performClick()
            await { app.downloads.state.value.paused }
            assertTrue(File(apks, "a.apk.part").length() > 0)
            // The store lost the file: resuming fails at once, the kept bytes offer Продолжить/Сбросить.
            File(store.second, "a.apk").delete()
            compose.onNodeWithText("Продолжить").performClick()
            await { compose.onAllNodesWithText("Сервер ответил 404").fetchSemanticsNodes().isNotEmpty() }
            compose.mainClock.advanceTimeBy(5000)
            compose.onNodeWithText("Закрыть").performClick()
            compose.onNodeWithText("Недоскачанный файл сохранён", substring = true).assertExists()
            // Scrolls first, since the button may lie below the visible area.
            compose.onNodeWithText("Сбросить").performScrollTo().performClick()
            await { !File(apks, "a.apk.part").exists() }
            assertEquals(listOf<String>(), apks.list()!!.toList())
        }
    }

    @Test
    fun namesAndSizesFromHeaders() {
        assertEquals("game.apk", parseContentDisposition("attachment; filename=\"game.apk\""))
        // The extended filename* with UTF-8 percent-encoding wins over the plain filename.
        assertEquals("игра.xapk", parseContentDisposition("attachment; filename=x.apk; filename*=UTF-8''%D0%B8%D0%B3%D1%80%D0%B0.xapk"))
        assertNull(parseContentDisposition("inline"))
        // The query and fragment are dropped; the last path segment gives the name.
        assertEquals("g.apkm", DownloadRepository.nameFromUrl("https://h/dl/g.apkm?t=1#x"))
        assertNull(DownloadRepository.nameFromUrl("https://h/download/42"))
        // An extension with no base name gives no name.
        assertNull(DownloadRepository.nameFromUrl("https://h/.apk"))
        fun response(code: Int, range: String?, length: Long) = Response.Builder()
            .request(Request.Builder().url("http://h/").build()).protocol(Protocol.HTTP_1_1).code(code).message("")
            .apply { if (range != null) header("Content-Range", range) }
            .body(ByteArray(length.toInt()).toResponseBody()).build()
        assertEquals(1000L, totalSize(response(206, "bytes 400-999/1000", 600), 400))
        // With an unknown total "*", the 400 bytes already held plus the 600-byte body give 1000.
        assertEquals(1000L, totalSize(response(206, "bytes 400-999/*", 600), 400))
        // A plain 200 response takes its size from the body length.
        assertEquals(600L, totalSize(response(200, null, 600), 0))
        // An empty body with no range gives -1, meaning the size is unknown.
        assertEquals(-1L, totalSize(response(200, null, 0), 0))
    }
}
