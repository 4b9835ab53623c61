/*
 * Wraps the view model's install-report dismissal as a no-argument function value.
 */
package ru.quanoro.installer.ui

import ru.quanoro.installer.QuanoroViewModel

internal class DismissInstallReportCallback(private val viewModel: QuanoroViewModel) : () -> Unit {
    override fun invoke() = viewModel.dismissInstallReport()
}
