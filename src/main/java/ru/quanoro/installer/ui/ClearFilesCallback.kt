/*
 * Wraps the view model's file clearing as a no-argument function value.
 */
package ru.quanoro.installer.ui

import ru.quanoro.installer.QuanoroViewModel

internal class ClearFilesCallback(private val viewModel: QuanoroViewModel) : () -> Unit {
    override fun invoke() = viewModel.clearFiles()
}
