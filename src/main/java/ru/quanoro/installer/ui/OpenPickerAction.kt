/*
 * Launches the file picker held by the given launcher with a fixed list of accepted MIME types
 * whenever invoked.
 */
package ru.quanoro.installer.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

/** Запуск системного выбора файла с фильтром по MIME-типам. */
internal class OpenPickerAction(
    private val picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
) : () -> Unit {
    override fun invoke() = picker.launch(
        arrayOf(
            "application/vnd.android.package-archive",
            "application/zip",
            "application/octet-stream",
            "*/*",
        ),
    )
}
