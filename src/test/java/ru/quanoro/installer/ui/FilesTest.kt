/*
 * Covers how files enter and leave the app's apks folder. They can be picked through the documents
 * picker or opened from share or view intents, and they are listed, deleted and cleared on the
 * Files tab. The Device tab and the pure formatters are covered too. Documents plays a content
 * provider: document() writes the bytes into the cache folder and returns a content URI that
 * Documents resolves to that file by its last path segment. Tests either drive MainActivity
 * through Compose or call QuanoroViewModel directly and wait on its ui state through checked().
 */
package ru.quanoro.installer.ui

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowStatFs
import ru.quanoro.installer.QuanoroViewModel
import ru.quanoro.installer.TestSupport
import ru.quanoro.installer.TestSupport.apkBytes
import ru.quanoro.installer.TestSupport.app
import ru.quanoro.installer.TestSupport.await
import ru.quanoro.installer.TestSupport.local
import ru.quanoro.installer.analyze.DeviceProbe
import ru.quanoro.installer.download.DownloadRepository

/** J6 pick a file, J7 incoming files, J8 the files list, J14 the device tab. */
@RunWith(RobolectricTestRunner::class)
class FilesTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val store = TestSupport.startStore()

    @After fun stop() = store.first.stop()

    /** Stands for the phone's documents provider: serves one file under its display name. */
    class Documents : ContentProvider() {
        override fun onCreate() = true
        // Every query returns one row whose display name is the URI's last segment, whatever
        // projection is asked for.
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        // Opens the same-named file in the cache folder read-only; with no such file
        // ParcelFileDescriptor.open throws FileNotFoundException.
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(context!!.cacheDir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
        // Every URI reports the APK MIME type.
        override fun getType(uri: Uri) = "application/vnd.android.package-archive"
        // Read-only: insert, delete and update change nothing.
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    private fun document(name: String, bytes: ByteArray): Uri {
        Robolectric.setupContentProvider(Documents::class.java, "documents")
        File(app.cacheDir, name).writeBytes(bytes)
        return Uri.parse("content://documents/$name")
    }

    /**
     * Waits until the view model's report names this file, which means its check has finished.
     */
    private fun checked(model: QuanoroViewModel, name: String) = await { model.ui.value.report?.fileName == name }

    @Test
    fun pickedFileIsCopiedCheckedAndShown() {
        val uri = document("picked-game.apk", apkBytes("com.example.picked", 5))
        TestSupport.launch(TestSupport.launcher).use { scenario ->
            compose.onNodeWithText("Файлы").performClick()
            compose.onNodeWithText("Выбрать файл(ы)").performClick()
            // The picker is caught without being launched, and receiveResult hands back the URI as
            // if the user had chosen it.
            scenario.onActivity {
                val asked = shadowOf(it).nextStartedActivityForResult
                assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.action)
                shadowOf(it).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(uri))
            }
            await { compose.onAllNodesWithText("com.example.picked").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("picked-game.apk").assertExists()
            // The picked file is copied into the app's apks folder under its display name.
            assertTrue(File(app.filesDir, "apks/picked-game.apk").isFile)
        }
    }

    @Test
    fun incomingFilesAreOpenedAndUnreadableOnesLeaveNoOverlay() {
        val model = QuanoroViewModel(app)
        // A bundle opened as incoming; its package comes from the base.apk inside it.
        model.openIncoming(document("viewed.xapk", TestSupport.zip(mapOf("base.apk" to apkBytes("com.example.v")))))
        checked(model, "viewed.xapk")
        assertEquals("com.example.v", model.ui.value.report!!.packageName)

        // Nothing answers for this one: the overlay goes, no report.
        model.openIncoming(Uri.parse("content://nobody/lost.apk"))
        // busy falls back to false once the failed open gives up.
        await { !model.ui.value.busy }
        assertNull(model.ui.value.report)

        // A stream without a name is kept as picked.apk.
        val nameless = Uri.parse("content://nameless/1")
        // Registered straight on the resolver with no provider behind it, so no display name can
        // be queried.
        shadowOf(app.contentResolver).registerInputStream(nameless, apkBytes("com.example.n").inputStream())
        model.openPicked(nameless)
        checked(model, "picked.apk")

        // The same through MainActivity: a SEND intent carrying a content URI.
        val sent = document("shared.apk", apkBytes("com.example.shared"))
        // MainActivity gets a SEND intent with EXTRA_STREAM and has to open it.
        TestSupport.launch(Intent(Intent.ACTION_SEND).setClass(app, ru.quanoro.installer.MainActivity::class.java)
            .setType("application/vnd.android.package-archive").putExtra(Intent.EXTRA_STREAM, sent)).use {
            await { compose.onAllNodesWithText("com.example.shared").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun filesListOpenDeleteAndClear() {
        // The modification times fix the order: new.xapk is newer than old.apk.
        local("old.apk", apkBytes("com.example.old")).setLastModified(1_000_000)
        local("new.xapk", TestSupport.zip(mapOf("base.apk" to apkBytes("com.example.new")))).setLastModified(2_000_000)
        // Partial downloads and their meta files are not packages and must not be listed;
        // old.apk.part shares its stem with old.apk.
        local("half.apk.part", ByteArray(10)); local("half.apk.part.meta", ByteArray(3))
        local("old.apk.part", ByteArray(10)); local("old.apk.part.meta", ByteArray(3))
        TestSupport.launch(TestSupport.launcher).use {
            compose.onNodeWithText("Файлы").performClick()
            // Packages only, newest first, each with its size.
            val names = compose.onAllNodes(hasText(".apk", substring = true) or hasText(".xapk", substring = true))
                .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].joinToString() }
            assertEquals(listOf("new.xapk", "old.apk"), names)
            compose.onNodeWithText(formatSize(File(app.filesDir, "apks/old.apk").length())).assertExists()

            // Index 1 is old.apk, the second row in newest-first order.
            compose.onAllNodesWithText("Открыть")[1].performClick()
            await { compose.onAllNodesWithText("com.example.old").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Файлы").performClick()
            compose.onAllNodesWithText("Удалить")[1].performClick()
            compose.onNodeWithText("Удалить файл?").assertExists()
            // The last Удалить node is the dialog's confirm button, not a row's.
            compose.onAllNodesWithText("Удалить").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
            val left = File(app.filesDir, "apks").list()!!.sorted()
            // Deleting old.apk took its part files with it, while half.apk.part and its meta stay.
            assertEquals(listOf("half.apk.part", "half.apk.part.meta", "new.xapk"), left)
            compose.onNodeWithText("Проверка").performClick()
            // The check screen drops the report of the deleted file.
            compose.onNodeWithText("com.example.old").assertDoesNotExist()

            compose.onNodeWithText("Файлы").performClick()
            compose.onNodeWithText("Очистить").performClick()
            compose.onNodeWithText("Очистить файлы?").assertExists()
            // Index 1 is the dialog's confirm button; index 0 is the tab's own.
            compose.onAllNodesWithText("Очистить")[1].performClick()
            // Clearing removes everything, part files included.
            assertEquals(emptyList<String>(), File(app.filesDir, "apks").list()!!.toList())
            compose.onNodeWithText("Пока нет скачанных в приложение файлов.").assertExists()
        }
    }

    @Test
    fun deleteAndClearWaitWhileAFileIsChecked() {
        val file = local("b.apks", TestSupport.zip(mapOf("base.apk" to apkBytes("com.example.b"), "split_config.en.apk" to apkBytes("com.example.b2"))))
        val model = QuanoroViewModel(app)
        model.openLocal(file)
        // The check started by openLocal is still running, so this delete and the clear below are
        // ignored and the file survives.
        model.deleteFile(file)
        model.clearFiles()
        assertTrue(file.exists())
        checked(model, "b.apks")
        // With the check done, clearing goes through.
        model.clearFiles()
        assertFalse(file.exists())
    }

    @Test
    fun deviceTabShowsThePhoneAndRefreshesWhenOpened() {
        // Robolectric's build fields set the device name that the tab shows.
        ShadowBuild.setManufacturer("Quanoro")
        ShadowBuild.setModel("Phone X")
        TestSupport.launch(TestSupport.launcher).use {
            compose.onNodeWithText("Устройство").performClick()
            await { compose.onAllNodesWithText("Quanoro Phone X").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Android 15 (API 35)").assertExists()
            compose.onNodeWithText("320×470 · mdpi", substring = true).assertExists()
            // StatFs reports zeros until stats are registered for the path.
            compose.onNodeWithText("0 Б из 0 Б").assertExists()
            // 1 GB disk with 512 MB free, seen the next time the tab opens.
            ShadowStatFs.registerStats(Environment.getDataDirectory(), 262144, 131072, 131072)
            // Leaving and reopening the tab makes it read the disk again.
            compose.onNodeWithText("Сайт").performClick()
            compose.onNodeWithText("Устройство").performClick()
            await { compose.onAllNodesWithText("512.0 МБ из 1.00 ГБ").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    @Config(qualifiers = "420dpi")
    fun sizesNamesAndDeviceLines() {
        // 420 dpi lies nearest the xxhdpi bucket.
        assertTrue(DeviceProbe.snapshot(app, false).screen, " · xxhdpi" in DeviceProbe.snapshot(app, false).screen)
        assertEquals("512 Б", DeviceProbe.formatBytes(512))
        // Whole kilobytes have no decimals.
        assertEquals("5 КБ", DeviceProbe.formatBytes(5 * 1024))
        // 5 000 000 bytes is about 4.77 MiB, shown with one decimal.
        assertEquals("4.8 МБ", DeviceProbe.formatBytes(5_000_000))
        // 2 shl 30 is 2 GiB, shown with two decimals.
        assertEquals("2.00 ГБ", DeviceProbe.formatBytes(2L shl 30))
        // For 100 bytes: 130 bytes plus an 80 MiB margin.
        assertEquals(130L + 80 * 1024 * 1024, DeviceProbe.neededForInstall(100))
        // formatSize keeps one decimal at 1.5 KB.
        assertEquals("1.5 КБ", formatSize(1536))
        // Zero speed gives no text.
        assertEquals("", formatSpeed(0))
        assertEquals("2.0 МБ/с", formatSpeed(2L shl 20))
        // 4 of 10 received at 1 per second leaves 6, so six seconds.
        assertEquals("осталось 6 с", formatEta(4, 10, 1))
        // 150 seconds shows in whole minutes, as 2.
        assertEquals("осталось 2 мин", formatEta(0, 150, 1))
        // Nothing left to receive, or zero speed, gives no text.
        assertEquals("", formatEta(10, 10, 1))
        assertEquals("", formatEta(0, 10, 0))
        // Path parts are dropped and URL escapes decoded first. Characters like : and ? become
        // underscores, a name of only dots becomes download.apk, and other extensions are kept.
        assertEquals("passwd.apk", DownloadRepository.safeFileName("../../etc/passwd"))
        assertEquals("evil.apk", DownloadRepository.safeFileName("..%2F..%2Fevil.apk"))
        assertEquals("a_b_.xapk", DownloadRepository.safeFileName("a:b?.xapk"))
        assertEquals("notes.txt", DownloadRepository.safeFileName("notes.txt"))
        assertEquals("download.apk", DownloadRepository.safeFileName(".."))
    }
}
