/*
 * Wraps the view model's download resumption as a no-argument function value.
 */
package ru.quanoro.installer.ui

import ru.quanoro.installer.QuanoroViewModel

internal class ResumeDownloadCallback(private val viewModel: QuanoroViewModel) : () -> Unit {
    override fun invoke() = viewModel.resumeDownload()
}
