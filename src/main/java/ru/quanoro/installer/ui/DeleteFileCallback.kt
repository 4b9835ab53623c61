/*
 * Forwards a given File to the view model's deleteFile as a function value.
 */
package ru.quanoro.installer.ui

import java.io.File
import ru.quanoro.installer.QuanoroViewModel

internal class DeleteFileCallback(private val viewModel: QuanoroViewModel) : (File) -> Unit {
    override fun invoke(file: File) = viewModel.deleteFile(file)
}
