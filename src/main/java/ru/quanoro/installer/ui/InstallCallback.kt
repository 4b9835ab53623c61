/*
 * Wraps the view model's install action as a no-argument function value.
 */
package ru.quanoro.installer.ui

import ru.quanoro.installer.QuanoroViewModel

internal class InstallCallback(private val viewModel: QuanoroViewModel) : () -> Unit {
    override fun invoke() = viewModel.install()
}
