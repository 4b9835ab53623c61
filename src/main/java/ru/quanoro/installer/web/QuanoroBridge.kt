package ru.quanoro.installer.web

import android.webkit.JavascriptInterface

/** Мост `Quanoro` для скрипта страницы: `Quanoro.download(id, href, sha)` передаёт ссылку в приложение. */
class QuanoroBridge(private val onDownload: (id: String, url: String, sha: String) -> Unit) {
    @JavascriptInterface
    fun download(id: String?, url: String?, sha: String?) {
        onDownload(id.orEmpty(), url ?: return, sha.orEmpty())
    }
}
