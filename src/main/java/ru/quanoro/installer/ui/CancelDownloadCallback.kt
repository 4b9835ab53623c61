/*
 * Wraps the view model's download cancellation as a no-argument function value.
 */
package ru.quanoro.installer.ui

import ru.quanoro.installer.QuanoroViewModel

internal class CancelDownloadCallback(private val viewModel: QuanoroViewModel) : () -> Unit {
    override fun invoke() = viewModel.cancelDownload()
}
