/*
 * Checks how the embedded store site starts downloads and where its links go. The WebView is found
 * by walking the activity's view tree. Its shadow exposes the client, the JavaScript interface
 * named Quanoro and the download listener, so each entry point can be called directly with a
 * catalogue URL that the stub answers. started() accepts a download that is either running or
 * still queued, since three are started back to back. The second test opens an http(s) link
 * through MainActivity and checks that the id is read from it and the hash is verified.
 */
package ru.quanoro.installer.ui

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.quanoro.installer.MainActivity
import ru.quanoro.installer.TestSupport
import ru.quanoro.installer.TestSupport.app
import ru.quanoro.installer.TestSupport.await
import ru.quanoro.installer.web.QuanoroBridge

/** J2: the store site's links, script bridge and download listener; J7: an incoming http(s) link. */
@RunWith(RobolectricTestRunner::class)
class SiteTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val store = TestSupport.startStore()

    @After fun stop() = store.first.stop()

    /**
     * Writes the stub's file for this id as id_gameN.apk and returns the download path for that
     * id.
     */
    private fun catalog(id: Int) = "${store.first.base()}/download/$id".also {
        File(store.second, "${id}_game$id.apk").writeBytes(TestSupport.apkBytes("com.example.game$id"))
    }

    /**
     * Current or queued: the three downloads run one at a time, so later ones may still wait.
     */
    private fun started(url: String) =
        await { app.downloads.state.value.url == url || app.downloads.state.value.queue.any { it.url == url } }

    /**
     * A depth-first search of the view tree that returns the first WebView.
     */
    private fun View.webView(): WebView? = this as? WebView
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).webView() } }

    /**
     * A main-frame GET with a gesture, all that shouldOverrideUrlLoading is given here.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun siteStartsDownloadsSendsTelegramOutAndGoesBack() {
        TestSupport.launch(TestSupport.launcher).use { scenario ->
            compose.waitForIdle()
            lateinit var web: WebView
            scenario.onActivity { web = it.window.decorView.webView()!! }
            val site = shadowOf(web)
            // The launcher loads the store's start page.
            assertEquals("https://store.example/", site.lastLoadedUrl)
            val client = site.webViewClient

            val link = "${catalog(5)}/game5.apk"
            // true means the client takes the APK link itself and downloads it instead of loading
            // it.
            assertTrue(client.shouldOverrideUrlLoading(web, request(link)))
            started(link)
            val bridged = catalog(6)
            (site.getJavascriptInterface("Quanoro") as QuanoroBridge).download("6", bridged, "")
            started(bridged)
            val listened = catalog(8)
            site.downloadListener.onDownloadStart(listened, "", "", "application/vnd.android.package-archive", 9)
            started(listened)
            // The last of them is checked once the queue drains.
            await { compose.onAllNodesWithText("com.example.game8").fetchSemanticsNodes().isNotEmpty() }

            // A Telegram link is handed to another app with ACTION_VIEW.
            assertTrue(client.shouldOverrideUrlLoading(web, request("https://t.me/quanoro")))
            scenario.onActivity {
                val out = shadowOf(it).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, out.action)
                assertEquals("https://t.me/quanoro", out.dataString)
            }
            // Another host is not opened; the store's own pages load in place.
            assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.example/page")))
            assertFalse(client.shouldOverrideUrlLoading(web, request("https://store.example/games")))
            scenario.onActivity { assertNull(shadowOf(it).nextStartedActivity) }

            compose.onNodeWithText("Сайт").performClick()
            // Two history entries plus the history update give the site a page to go back to, so
            // the back button calls goBack once.
            site.pushEntryToHistory("https://store.example/")
            site.pushEntryToHistory("https://store.example/games")
            client.doUpdateVisitedHistory(web, "https://store.example/games", false)
            compose.onNodeWithText("← Назад").performClick()
            assertEquals(1, site.goBackInvocations)
        }
    }

    @Test
    fun incomingLinkIsDownloadedWithItsId() {
        val url = "${catalog(12)}/game12.apk"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(app, MainActivity::class.java)
        TestSupport.launch(intent).use {
            started(url)
            await { app.downloads.state.value.file != null }
            // The id 12 is read from the link's download path, and the downloaded file matched its
            // hash.
            assertEquals(12, app.downloads.state.value.apkId)
            assertEquals(true, app.downloads.state.value.sha256Verified)
        }
    }
}
