/*
 * Shows the store site in a WebView and sends package downloads to the onDownload callback instead
 * of the browser downloader. Three paths reach that callback: the injected click hook through the
 * Quanoro bridge, shouldOverrideUrlLoading for navigations whose URL looks like a package, and the
 * WebView download listener. Only the bridge path carries a sha value. Navigation is kept to the
 * store hosts, and Telegram links go to an external app. The back button and the toolbar share
 * canGoBack, which the client refreshes after each page load and history change.
 */
package ru.quanoro.installer.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import ru.quanoro.installer.download.QuanoroApi
import ru.quanoro.installer.ui.theme.QuanoroGreen
import ru.quanoro.installer.ui.theme.QuanoroMuted
import ru.quanoro.installer.ui.theme.QuanoroText
import ru.quanoro.installer.web.QuanoroBridge

/**
 * Встроенный WebView с сайтом.
 *
 * Особенность: скачивание идёт в нативку. В вебе мы
 * инъектим JS-обработчик, который перехватывает клики по ссылкам, ведущим
 * к .apk/.apks/.xapk/.apkm, и отдаёт URL Kotlin-стороне через JavascriptInterface.
 *
 * Plus: url='tg://...' или 'https://t.me/...' открываем во внешнем приложении.
 */
//
// HOOK — IIFE, который ловит клики по ссылкам с атрибутом data-download
// или с href на .apk/.apks/.xapk/.apkm. Из ссылки берутся data-apk-id и
// data-sha256, затем JS вызывает Quanoro.download(id, href, sha) — нативный мост.
private val HOOK = """
(function(){
  if (window.__quanoroBound) return;
  window.__quanoroBound = true;
  document.addEventListener('click', function(e) {
    var a = e.target.closest('a');
    if (!a) return;
    var href = a.href || '';
    var id = a.getAttribute('data-apk-id') || '';
    var sha = a.getAttribute('data-sha256') || '';
    var ours = a.hasAttribute('data-download') || /\.(apk|apks|xapk|apkm)(\?|#|$)/i.test(href);
    if (!ours) return;
    e.preventDefault();
    e.stopPropagation();
    Quanoro.download(id, href, sha);
  }, true);
})();
"""

@Composable
fun SiteScreen(
    downloading: Boolean,
    onDownload: (id: String, url: String, sha: String) -> Unit,
    modifier: Modifier = Modifier,
    /**
     * Вкладка «Сайт» видна сейчас. Пока false — WebView на паузе и скрыт.
     */
    active: Boolean = true,
) {
    // The client and the bridge are created once, so they call through this state to reach the
    // onDownload from the latest composition rather than the first one.
    val latestDownload by rememberUpdatedState(onDownload)
    var canGoBack by remember { mutableStateOf(false) }
    // Set by the AndroidView factory; goBack does nothing while it is still null.
    var webView: WebView? by remember { mutableStateOf(null) }

    val client = remember {
        object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
                val url = req.url.toString()
                when {
                    looksLikeTelegram(url) -> {
                        view.context.openExternal(url)
                        return true
                    }
                    looksLikeApk(url) -> {
                        val id = idFromUrl(url)
                        latestDownload(id, url, "")
                        return true
                    }
                    else -> {
                        // Any other host is cancelled and nothing is opened. Hostless URLs like
                        // about:blank are cancelled too, since isQuanoro returns false for them.
                        if (!isQuanoro(url)) {
                            return true
                        }
                        return false
                    }
                }
            }
            override fun onPageFinished(view: WebView, url: String?) {
                // Injected again after each page load because a new document loses earlier
                // listeners. The __quanoroBound flag keeps a repeated call on the same document
                // from binding twice.
                view.evaluateJavascript(HOOK, null)
                canGoBack = view.canGoBack()
            }
            override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
                super.doUpdateVisitedHistory(view, url, isReload)
                canGoBack = view.canGoBack()
            }
        }
    }

    fun goBack() {
        val view = webView ?: return
        if (view.canGoBack()) {
            view.goBack()
            // Read again right away so the toolbar button and BackHandler update without waiting
            // for the history callback.
            canGoBack = view.canGoBack()
        }
    }

    // «Назад» внутри веба, пока вкладка активна и есть веб-история. Иначе
    // handler выключен и событие уходит выше.
    BackHandler(enabled = active && canGoBack) {
        goBack()
    }

    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            modifier = Modifier.fillMaxWidth().background(Color(0xFF181A20)).padding(horizontal = 4.dp, vertical = 0.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(
                onClick = { goBack() },
                enabled = canGoBack,
                colors = ButtonDefaults.textButtonColors(contentColor = QuanoroText, disabledContentColor = QuanoroMuted.copy(alpha = 0.4f)),
            ) { Text("← Назад") }
        }
        // The caller supplies downloading; this screen only displays it.
        if (downloading) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = QuanoroGreen,
                trackColor = QuanoroMuted.copy(alpha = 0.2f),
            )
            Text(
                "Скачиваем файл в приложение, не через браузер",
                color = QuanoroMuted, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
            )
        }
        Box(modifier = Modifier.weight(1f)) {
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx ->
                    WebView(ctx).apply {
                        setBackgroundColor(android.graphics.Color.parseColor("#1F2128"))
                        settings.apply {
                            // JavaScript must be on for both the HOOK script and the Quanoro
                            // interface to work.
                            javaScriptEnabled = true
                            domStorageEnabled = true
                            useWideViewPort = true
                            loadWithOverviewMode = true
                            builtInZoomControls = true
                            displayZoomControls = false
                            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                            // Adds the app's own marker to the default agent instead of replacing
                            // it.
                            userAgentString = userAgentString + " " + QuanoroApi.USER_AGENT
                        }
                        CookieManager.getInstance().setAcceptCookie(true)
                        // Third-party cookies are enabled per WebView, so this call needs the
                        // instance being built.
                        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                        webViewClient = client

                        // Interface methods are invoked on a WebView background thread. post moves
                        // the callback onto the view's UI thread before it reaches Compose state.
                        addJavascriptInterface(
                            QuanoroBridge { id, url, sha ->
                                post { latestDownload(id, url, sha) }
                            },
                            "Quanoro",
                        )
                        // Catches responses the WebView would otherwise pass to a downloader, such
                        // as a link without a package extension. The id comes from the URL, and
                        // sha is empty.
                        setDownloadListener { url, _, _, _, _ ->
                            latestDownload(idFromUrl(url), url, "")
                        }

                        // Stored here so goBack can reach the view; the factory runs once per
                        // AndroidView.
                        webView = this
                        loadUrl("https://store.example/")
                    }
                },
                update = { wv ->
                    // Гейтинг жизненного цикла родным onResume/onPause: плейеры и
                    // таймеры страницы тикают только пока она реально на экране.
                    if (active) {
                        wv.visibility = View.VISIBLE
                        wv.onResume()
                    } else {
                        wv.onPause()
                        wv.visibility = View.GONE
                    }
                },
            )
        }
    }
}

private fun looksLikeApk(url: String): Boolean {
    val u = url.lowercase()
    return u.contains(".apk") || u.contains(".apks") || u.contains(".xapk") ||
           u.contains(".apkm") || u.contains("application/vnd.android.package-archive")
}

private fun looksLikeTelegram(url: String): Boolean {
    // Scheme links are matched case-insensitively before parsing, since they have no host to test.
    if (url.startsWith("tg:", true) || url.startsWith("telegram:", true)) return true
    val host = Uri.parse(url).host ?: return false
    val h = host.lowercase()
    // Each host must match exactly; only t.me also accepts subdomains, e.g. channel.t.me.
    return h == "t.me" || h == "www.t.me" || h == "telegram.me" || h == "www.telegram.me" ||
           h == "telegram.dog" || h == "telegram.org" || h.endsWith(".t.me")
}

private fun Context.openExternal(url: String) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
        // Needed when the context is not an Activity.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    // If no app can open the link, the exception is dropped and the tap does nothing.
    runCatching { startActivity(intent) }
}

private fun isQuanoro(url: String): Boolean {
    val host = Uri.parse(url).host ?: return false
    // The suffixes include the dot, so sub.store.example passes while evilstore.example does not.
    return host == "store.example" || host.endsWith(".store.example") ||
           host == "store-mirror.example" || host.endsWith(".store-mirror.example")
}

private fun idFromUrl(url: String): String {
    // Takes the first /download/ followed by digits: .../download/123/x.apk gives "123". A URL
    // without that segment, or with /download/abc, gives an empty id.
    val m = Regex("/download/(\\d+)").find(url)
    return m?.groupValues?.getOrNull(1).orEmpty()
}
