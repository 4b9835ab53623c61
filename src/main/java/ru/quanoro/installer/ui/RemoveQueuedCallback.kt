/*
 * Forwards a reference string to the view model's removeQueued as a function value.
 */
package ru.quanoro.installer.ui

import ru.quanoro.installer.QuanoroViewModel

internal class RemoveQueuedCallback(private val viewModel: QuanoroViewModel) : (String) -> Unit {
    override fun invoke(ref: String) = viewModel.removeQueued(ref)
}
