/*
 * Renders the report-send button text from observed UI state as a RowScope composable extension.
 */
package ru.quanoro.installer.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import ru.quanoro.installer.AppUiState

/** Текст кнопки отправки отчёта; меняется, пока отчёт отправляется. */
internal class SendButtonLabel(private val ui: State<AppUiState>) {
    @Composable
    fun RowScope.invoke() {
        // Reading ui.value during composition makes the label recompose when reportSending
        // changes.
        Text(if (ui.value.reportSending) "Отправляем…" else "Отправить отчёт")
    }
}
