/*
 * Drives installs end to end on Robolectric. A file is checked and installed through the UI or
 * through QuanoroViewModel, the shadow PackageInstaller holds the session, and answer() plays
 * Android's part by delivering the status intent to InstallStatusActivity. The failure tests then
 * follow the short message into the UI, the failure dialog and the report that the store stub
 * writes under its reports folder. installGuards covers the refusals that happen before any
 * session exists. The last test checks that a required self-update blocks the UI until it installs
 * once.
 */
package ru.quanoro.installer.install

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.os.Environment
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.espresso.Espresso
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import ru.quanoro.installer.QuanoroViewModel
import ru.quanoro.installer.TestSupport
import ru.quanoro.installer.TestSupport.apkBytes
import ru.quanoro.installer.TestSupport.app
import ru.quanoro.installer.TestSupport.await
import ru.quanoro.installer.TestSupport.local
import ru.quanoro.installer.TestSupport.zip
import ru.quanoro.installer.analyze.InstallErrors
import store.StoreStub

/** J11 install, J12 failure report, J13 required self-update. */
@RunWith(RobolectricTestRunner::class)
class InstallTest {
    /**
     * An empty rule: activities are started by TestSupport.launch, and the rule only finds and
     * drives their Compose content.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A var because the failure test starts a new stub on the same port, and stop() must then stop
     * that one.
     */
    private var store = TestSupport.startStore()

    @After fun stop() = store.first.stop()

    // Taken first on the test's thread: a first call racing the install's own thread could make two.
    private val installer = app.packageManager.packageInstaller

    /**
     * Lets the app request package installs; without this grant install() only opens the
     * unknown-sources settings, as installGuards shows.
     */
    private fun grantUnknownSources() = shadowOf(app.packageManager).setCanRequestPackageInstalls(true)

    /** Android's answer to the committed session, as its status intent reaches InstallStatusActivity. */
    private fun answer(status: Int, legacy: Int = 0, message: String? = null, confirm: Intent? = null) {
        await { installer.allSessions.isNotEmpty() }
        // The newest session is the one the current install created.
        val id = installer.allSessions.last().sessionId
        // Wait for the commit: the session then holds the status receiver.
        await {
            // Reads Robolectric's private shadow fields by name: the session map, then the status
            // receiver that a session keeps once it is committed.
            val session = ReflectionHelpers.getField<Map<Int, PackageInstaller.Session>>(shadowOf(installer), "sessions")[id]
            ReflectionHelpers.getField<Any?>(Shadow.extract(session), "statusReceiver") != null
        }
        // Marking the session succeeded makes the shadow send its stored status intent, which the
        // next line picks up as the next started activity.
        shadowOf(installer).setSessionSucceeds(id)
        val sent = shadowOf(app).nextStartedActivity
        assertEquals(InstallStatusActivity::class.java.name, sent.component!!.className)
        // The real outcome is written onto that intent by hand before the activity is built, so
        // any status, legacy code, message or confirmation intent can be faked.
        sent.putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_LEGACY_STATUS, legacy)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message).putExtra(Intent.EXTRA_INTENT, confirm)
        Robolectric.buildActivity(InstallStatusActivity::class.java, sent).setup()
    }

    /** As a user does: Файлы → Открыть on the one file, then Проверка → Установить. */
    private fun installFromFilesTab() {
        compose.onNodeWithText("Файлы").performClick()
        compose.onNodeWithText("Открыть").performClick()
        // The check finishes asynchronously, so the install button is awaited before it is
        // clicked.
        await { compose.onAllNodesWithText("Установить").fetchSemanticsNodes().isNotEmpty() }
        // performScrollTo brings the button into view first, because a click lands only on a
        // displayed node.
        compose.onNodeWithText("Установить").performScrollTo().performClick()
        await { installer.allSessions.isNotEmpty() }
    }

    /**
     * Sorted by file name so that last() and single() read a fixed order.
     */
    private fun reports() = File(store.second, "reports").listFiles()!!.sortedBy { it.name }.map { JSONObject(it.readText()) }

    /**
     * Registers the package with a MAIN/LAUNCHER activity, so that Открыть after a successful
     * install has something to start.
     */
    private fun launchable(pkg: String) {
        val main = ComponentName(pkg, "$pkg.Main")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg; applicationInfo = ApplicationInfo().apply { packageName = pkg }
        })
        shadowOf(app.packageManager).addActivityIfNotPresent(main)
        shadowOf(app.packageManager).addIntentFilterForActivity(main,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    @Test
    fun bundleInstallsWithItsObbAndOpensTheApp() {
        grantUnknownSources()
        // A base APK, one split and an OBB under Android/obb; linkedMapOf keeps that entry order
        // in the zip.
        local("game.xapk", zip(linkedMapOf(
            "base.apk" to apkBytes("com.example.game", 2),
            "split_config.armeabi_v7a.apk" to apkBytes("com.example.game.split"),
            "Android/obb/com.example.game/main.2.com.example.game.obb" to "obb data".toByteArray(),
        )))
        TestSupport.launch(TestSupport.launcher).use {
            installFromFilesTab()
            val obb = File(Environment.getExternalStorageDirectory(), "Android/obb/com.example.game/main.2.com.example.game.obb")
            // The OBB is copied out before Android answers, while the preparing text is still on
            // screen.
            await { obb.exists() }
            assertEquals("obb data", obb.readText())
            compose.onNodeWithText("Готовим установку…").assertExists()

            launchable("com.example.game")
            // The success answer for the committed session; the result screen then offers Открыть
            // for the package made launchable above.
            answer(PackageInstaller.STATUS_SUCCESS)
            compose.waitForIdle()
            compose.onAllNodesWithText("Установлено")[0].assertExists()
            compose.onNodeWithText("Открыть").performClick()
            assertEquals("com.example.game", shadowOf(app).nextStartedActivity.component!!.packageName)
            // Starting the app clears the installed banner.
            compose.onNodeWithText("Установлено").assertDoesNotExist()
        }
    }

    @Test
    fun failedInstallShowsItsTextAndTheReportGoesToTheStore() {
        grantUnknownSources()
        local("app.apk", apkBytes("com.example.app", 4))
        TestSupport.launch(TestSupport.launcher).use {
            installFromFilesTab()
            // The main clock is held so that the five-second close delay can be stepped through
            // exactly.
            compose.mainClock.autoAdvance = false
            // -115 is the legacy code that the report later names INSTALL_FAILED_ABORTED.
            answer(PackageInstaller.STATUS_FAILURE_ABORTED, -115, "User rejected permissions")
            compose.mainClock.advanceTimeBy(1000)
            compose.onNodeWithText("Установка не удалась").assertExists()
            // The short reason appears in two places at once.
            assertEquals(2, compose.onAllNodesWithText(InstallErrors.REJECTED_PERMISSIONS_SHORT).fetchSemanticsNodes().size)
            // The dialog can be closed only after five seconds.
            compose.onNodeWithText("Закрыть").assertDoesNotExist()
            compose.mainClock.advanceTimeBy(5000)
            compose.onNodeWithText("Закрыть").assertExists()
            compose.mainClock.autoAdvance = true

            // With the store away the send fails, says so, and can be tried again.
            val port = store.first.base().substringAfterLast(':').toInt()
            store.first.stop()
            compose.onNodeWithText("Отправить отчёт").performClick()
            await { compose.onAllNodesWithText("Не отправилось. Проверьте сеть и нажмите ещё раз.").fetchSemanticsNodes().isNotEmpty() }
            // A new stub serving the same folder on the same port, so the second tap reaches it.
            store = store.copy(first = StoreStub(store.second.toPath(), port, 0))
            compose.onNodeWithText("Отправить отчёт").performClick()
            // A sent report closes the failure dialog.
            await { compose.onAllNodesWithText("Установка не удалась").fetchSemanticsNodes().isEmpty() }
            val sent = reports().single()
            assertEquals("install", sent.getString("kind"))
            assertEquals(InstallErrors.REJECTED_PERMISSIONS_SHORT, sent.getString("short_message"))
            assertEquals("com.example.app", sent.getString("package_name"))
            // The full message carries the raw codes together with their names.
            assertTrue(sent.getString("full_message").contains("legacyStatus=-115 (INSTALL_FAILED_ABORTED)"))

            // Проверка keeps the failure, with Android's full report folded below its hint.
            compose.onNodeWithText("statusMessage=User rejected permissions", substring = true).assertDoesNotExist()
            compose.onNodeWithText("Подробности").performScrollTo().performClick()
            compose.onNodeWithText("statusMessage=User rejected permissions", substring = true).assertExists()
        }
    }

    @Test
    fun reportsForEachStageAndTheirFailures() {
        // Used without UI: each stage is opened straight on the view model and awaited through its
        // ui state.
        val model = QuanoroViewModel(app)
        // Only a warning (a newer version installed): the guide opens, but there is nothing to send.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            // Installed version 9 against the file's version 3 makes the file older than the
            // installed app.
            packageName = "com.example.old"; longVersionCode = 9
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.old" }
        })
        model.openLocal(local("old.apk", apkBytes("com.example.old", 3)))
        await { model.ui.value.report?.packageName == "com.example.old" && model.ui.value.needsFailureGuide }
        model.sendFailureReport()
        await { model.ui.value.failureMessage != null }
        assertEquals("Нечего отправлять.", model.ui.value.failureMessage)
        // A blocked file.
        model.openLocal(local("broken.apk", ByteArray(500) { 9 }))
        await { model.ui.value.report != null }
        model.sendFailureReport()
        await { model.ui.value.reportSent }
        val check = reports().last()
        assertEquals("check" to "Файл битый или не является APK", check.getString("kind") to check.getString("short_message"))
        assertEquals("broken.apk", check.getString("file_name"))
        assertEquals(500, check.getJSONObject("extras").getInt("local_bytes"))

        // A download error.
        model.downloadFromSite("", "${store.first.base()}/download/404")
        await { model.ui.value.needsFailureGuide }
        model.sendFailureReport()
        await { model.ui.value.reportSent }
        assertEquals("download" to "Сервер ответил 404", reports().last().let { it.getString("kind") to it.getString("short_message") })

        // The warning sent nothing, so only the check and download reports reached the store.
        assertEquals(2, reports().size)
    }

    @Test
    fun installGuards() {
        val model = QuanoroViewModel(app)
        // An empty file is blocked at the check.
        model.openLocal(local("bad.apk", ByteArray(0)))
        await { model.ui.value.report != null }
        grantUnknownSources()
        model.install() // ignored: the file is blocked
        assertTrue(installer.allSessions.isEmpty() && model.ui.value.install == null)
        // The grant is withdrawn so that the next install takes the settings route.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)

        model.openLocal(local("g.apk", apkBytes("com.example.g")))
        await { model.ui.value.report?.fileName == "g.apk" }
        // Without the unknown-sources grant only its settings screen opens.
        model.install()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        assertTrue(installer.allSessions.isEmpty())

        grantUnknownSources()
        // Space ran out since the check: the install fails with «Мало места».
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 262144, 2560, 2560)
        // Free space is read again at install time, so the smaller disk registered above fails the
        // install at once, before a session is made.
        model.install()
        // The failure is already in ui when install() returns.
        assertEquals("Мало места", model.ui.value.install!!.shortMessage)
        assertTrue(installer.allSessions.isEmpty())
        // The default stats come back, so the next install passes the space check.
        ShadowStatFs.reset()

        model.install()
        model.install() // ignored: one install is already under way
        await { model.ui.value.waitingForInstaller }
        // The second call found one install under way, so exactly one session exists.
        assertEquals(1, installer.allSessions.size)
        model.openLocal(local("other.apk", apkBytes("com.example.other"))) // ignored while installing
        // The report still names g.apk.
        assertEquals("g.apk", model.ui.value.report!!.fileName)
    }

    @Test
    fun statusActivityOpensTheConfirmationAndExplainsFailures() {
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        val pending = Intent(app, InstallStatusActivity::class.java)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm)
        // setup runs the activity's start; for a pending status it starts the confirmation intent
        // and finishes.
        val activity = Robolectric.buildActivity(InstallStatusActivity::class.java, pending).setup().get()
        assertEquals(confirm.action, shadowOf(activity).nextStartedActivity.action)
        assertTrue(activity.isFinishing)

        // Branch order: the first matching row wins over a later one.
        assertEquals("Ваша версия Android ниже",
            InstallErrors.explain(PackageInstaller.STATUS_FAILURE_CONFLICT, -12, null, null).shortMessage)
        assertEquals(InstallErrors.SIGNATURE_SHORT, InstallErrors.explain(PackageInstaller.STATUS_FAILURE_CONFLICT, 0, null, null).shortMessage)
        assertEquals("Этот APK не для вашего процессора",
            InstallErrors.explain(PackageInstaller.STATUS_FAILURE_INCOMPATIBLE, -113, null, null).shortMessage)
        // Same status and code as the failed-install test, but with a blank message the generic
        // aborted text wins over the rejected-permissions one, so the message text takes part in
        // the choice.
        assertEquals(InstallErrors.ABORTED_SHORT, InstallErrors.explain(PackageInstaller.STATUS_FAILURE_ABORTED, -115, "  ", null).shortMessage)
        assertEquals(InstallErrors.UNREADABLE_SHORT, InstallErrors.explain(PackageInstaller.STATUS_FAILURE, -103, null, null).shortMessage)
        assertEquals(InstallErrors.NEWER_SHORT, InstallErrors.explain(PackageInstaller.STATUS_FAILURE, -25, null, null).shortMessage)
        // An unmapped code falls through to the generic text. The full message lists the short
        // line, Android's message, both codes with their names (INSTALL_CODE_ plus the number when
        // no name is known), the package and the raw message. expandFull is true.
        val unknown = InstallErrors.explain(PackageInstaller.STATUS_FAILURE, -26, "odd", "com.example.x")
        assertEquals(InstallErrors.Explained("Файл не установился", "Ошибка Android: odd",
            "Коротко: Файл не установился\nОшибка Android: odd\nstatus=1 (FAILURE)\nlegacyStatus=-26 (INSTALL_CODE_-26)\n" +
                "package=com.example.x\nstatusMessage=odd", true), unknown)
        // A storage failure keeps the full report folded.
        assertFalse(InstallErrors.explain(PackageInstaller.STATUS_FAILURE_STORAGE, 0, null, null).expandFull)
    }

    @Test
    fun requiredUpdateCannotBeDismissedAndInstallsItselfOnce() {
        grantUnknownSources()
        // The store stub serves this file as version 26 of the app's own package.
        File(store.second, "3_quanoro-installer-26.apk").writeBytes(apkBytes("ru.quanoro.installer", 26))
        TestSupport.launch(TestSupport.launcher).use {
            await { compose.onAllNodesWithText("Доступно обновление").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Версия 26 обязательна для работы.").assertExists()
            // Back is pressed without Espresso failing if it would close the app; the dialog must
            // still be there.
            Espresso.pressBackUnconditionally()
            compose.onNodeWithText("Доступно обновление").assertExists()
            compose.onNodeWithText("Обновить").performClick()
            await { installer.allSessions.isNotEmpty() }
            compose.onNodeWithText("Доступно обновление").assertDoesNotExist()
            compose.onNodeWithText("quanoro-installer-26.apk").assertExists()
            // Installed once, by itself: the update is gone and nothing starts it again.
            Thread.sleep(500)
            compose.waitForIdle()
            // One session only: the update did not start a second install.
            assertEquals(1, installer.allSessions.size)
        }
    }
}
