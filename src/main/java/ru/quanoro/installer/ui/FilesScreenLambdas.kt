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
import ru.quanoro.installer.ui.theme.quanoroDanger
import ru.quanoro.installer.ui.theme.quanoroMuted

internal val lambda6: @Composable ColumnScope.() -> Unit = ComposableLambdas.FilesScreenKt.lambda_6

internal val lambda7: @Composable () -> Unit = ComposableLambdas.FilesScreenKt.lambda_7

internal val lambda8: @Composable RowScope.() -> Unit = ComposableLambdas.FilesScreenKt.lambda_8

internal val lambda9: @Composable RowScope.() -> Unit = {
    Text("Отмена")
}

internal val lambda10: @Composable () -> Unit = {
    Text("Удалить файл с устройства?")
}

internal val lambda1: @Composable RowScope.() -> Unit = ComposableLambdas.FilesScreenKt.lambda_1

/**
 * The danger color marks this as the destructive choice, unlike the plain cancel labels.
 */
internal val lambda3: @Composable RowScope.() -> Unit = {
    Text("Очистить", color = quanoroDanger)
}

/**
 * Scopes the warning to the downloaded file, so the user knows the installed game is kept.
 */
internal val lambda11: @Composable ColumnScope.() -> Unit = {
    Text("Стирается только этот скачанный файл, установленная игра останется.")
    ProgressWipeLine()
}

/**
 * The description "Удалить" is what screen readers announce, since this icon has no text beside
 * it.
 */
internal val lambda13: @Composable () -> Unit = {
    Icon(Icons.Outlined.Close, "Удалить", tint = quanoroMuted)
}

internal val lambda4: @Composable RowScope.() -> Unit = {
    Text("Отмена")
}

internal val lambda12: @Composable () -> Unit = {
    DialogScrollBody(content = lambda11)
}

internal val lambda5: @Composable () -> Unit = {
    Text("Удалить все файлы с устройства?")
}

/**
 * A null description avoids announcing the icon twice, because the text label already names the
 * action.
 */
internal val lambda2: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.FileOpen, null)
    Text("Открыть файл", modifier = Modifier.padding(start = 8.dp))
}
