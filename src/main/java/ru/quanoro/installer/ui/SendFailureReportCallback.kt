/*
 * Wraps the view model's failure-report sending as a no-argument function value.
 */
package ru.quanoro.installer.ui

import ru.quanoro.installer.QuanoroViewModel

internal class SendFailureReportCallback(private val viewModel: QuanoroViewModel) : () -> Unit {
    override fun invoke() = viewModel.sendFailureReport()
}
