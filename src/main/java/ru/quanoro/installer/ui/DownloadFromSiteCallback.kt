/*
 * Passes the URL, referer and suggested name, in that positional order, unchanged to the view
 * model's site download.
 */
package ru.quanoro.installer.ui

import ru.quanoro.installer.QuanoroViewModel

internal class DownloadFromSiteCallback(private val viewModel: QuanoroViewModel) : (String, String, String) -> Unit {
    override fun invoke(url: String, referer: String, suggestedName: String) =
        viewModel.downloadFromSite(url, referer, suggestedName)
}
