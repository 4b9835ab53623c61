/*
 * Wraps the view model's download pause as a no-argument function value.
 */
package ru.quanoro.installer.ui

import ru.quanoro.installer.QuanoroViewModel

internal class PauseDownloadCallback(private val viewModel: QuanoroViewModel) : () -> Unit {
    override fun invoke() = viewModel.pauseDownload()
}
