/*
 * Defines the composable slot lambdas for the downloaded-files screen: titles, button labels, an
 * icon and warning bodies for a delete-one-file dialog and a clear-all dialog. Each is a top-level
 * value, so one lambda instance is reused instead of being rebuilt at every call site. Several are
 * taken from ComposableLambdas.Files.
 */
package ru.quanoro.installer.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.FileOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.quanoro.installer.ui.theme.QuanoroDanger
import ru.quanoro.installer.ui.theme.QuanoroMuted

internal val clearWarningLines: @Composable ColumnScope.() -> Unit = ComposableLambdas.Files.clearWarningLines

internal val clearWarningText: @Composable () -> Unit = ComposableLambdas.Files.clearWarningText

internal val deleteConfirmLabel: @Composable RowScope.() -> Unit = ComposableLambdas.Files.deleteConfirmLabel

internal val deleteDismissLabel: @Composable RowScope.() -> Unit = {
    Text("Отмена")
}

internal val deleteTitle: @Composable () -> Unit = {
    Text("Удалить файл с устройства?")
}

internal val openLabel: @Composable RowScope.() -> Unit = ComposableLambdas.Files.openLabel

/**
 * Tinted QuanoroDanger because confirming removes every downloaded file from the device.
 */
internal val clearConfirmLabel: @Composable RowScope.() -> Unit = {
    Text("Очистить", color = QuanoroDanger)
}

/**
 * Explains that only this downloaded file is erased and the installed game stays, followed by
 * ProgressWipeLine.
 */
internal val deleteWarningLines: @Composable ColumnScope.() -> Unit = {
    Text("Стирается только этот скачанный файл, установленная игра останется.")
    ProgressWipeLine()
}

/**
 * The content description "Удалить" gives screen readers a label for this icon-only button.
 */
internal val deleteIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Close, "Удалить", tint = QuanoroMuted)
}

internal val clearDismissLabel: @Composable RowScope.() -> Unit = {
    Text("Отмена")
}

/**
 * DialogScrollBody accepts deleteWarningLines directly because both use a ColumnScope receiver.
 */
internal val deleteWarningText: @Composable () -> Unit = {
    DialogScrollBody(content = deleteWarningLines)
}

internal val clearTitle: @Composable () -> Unit = {
    Text("Удалить все файлы с устройства?")
}

/**
 * The null content description keeps screen readers from announcing the action twice, since the
 * text beside the icon names it. The 8 dp start padding separates the text from the icon in the
 * row.
 */
internal val openFileLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.FileOpen, null)
    Text("Открыть файл", modifier = Modifier.padding(start = 8.dp))
}
