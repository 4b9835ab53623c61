/*
 * Forwards a chosen local File to the view model's openLocal as a function value.
 */
package ru.quanoro.installer.ui

import java.io.File
import ru.quanoro.installer.QuanoroViewModel

internal class OpenLocalCallback(private val viewModel: QuanoroViewModel) : (File) -> Unit {
    override fun invoke(file: File) = viewModel.openLocal(file)
}
