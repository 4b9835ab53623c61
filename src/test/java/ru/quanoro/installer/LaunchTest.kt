/*
 * Robolectric UI test with native graphics, so drawing the window gives real pixels. Each test
 * gets its own StoreStub, which is stopped afterwards. The first test clicks the four tab labels
 * in order, checks what each tab shows and saves a PNG of the window per tab. The second test
 * checks that a "tab" extra of 2 opens the check screen.
 */
package ru.quanoro.installer

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * J1: the launcher starts the app (pointed at the store stand-in); each tab shows its screen.
 * Also the README's start: it writes target/screens/tab-0.png … tab-3.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * JUnit makes a new instance for every test, so each test starts a fresh server and points the
     * API base property at it.
     */
    private val store = TestSupport.startStore()

    @After fun stopStore() = store.first.stop()

    @Test
    fun launcherOpensTabsAndEachShowsItsScreen() {
        TestSupport.launch(TestSupport.launcher).use { scenario ->
            listOf("Сайт", "Файлы", "Проверка", "Устройство").forEachIndexed { index, tab ->
                compose.onNodeWithText(tab).performClick()
                // Lets the click's recomposition finish before the assertions and the screenshot.
                compose.waitForIdle()
                // The site shows its web bar; every other tab shows its own title beside its label.
                if (index == 0) compose.onNodeWithText("← Назад").assertExists()
                else compose.onAllNodesWithText(tab).assertCountEquals(2)
                // Files are named by index, so tab-0.png is the site.
                scenario.onActivity { shot(it, "tab-$index.png") }
            }
        }
    }

    @Test
    fun notificationTabExtraOpensCheck() {
        // Index 2 is Проверка, the third label in the list above.
        TestSupport.launch(TestSupport.launcher.putExtra("tab", 2)).use {
            compose.waitForIdle()
            compose.onNodeWithText("Откройте APK, XAPK или APKS", substring = true).assertExists()
        }
    }

    private fun shot(activity: MainActivity, name: String) {
        val v = activity.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        val dir = File("target/screens").apply { mkdirs() }
        File(dir, name).outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Fails if the PNG came out empty.
        assertEquals(true, File(dir, name).length() > 0)
    }
}
