/*
 * Renders dialog text that may contain the fixed warning sentence ProgressWipeText.
 * TextWithProgressWipe strips that sentence out, shows the remaining body in the caller's color,
 * then shows the warning on its own line in QuanoroDanger. Both String extensions match only the
 * exact substring, so a reworded warning stays inside the body. DialogScrollBody is a
 * height-capped scrolling container for dialog content.
 */
package ru.quanoro.installer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import ru.quanoro.installer.ui.theme.QuanoroDanger
import ru.quanoro.installer.ui.theme.QuanoroMuted

@Composable
internal fun DialogScrollBody(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // For example, an 800dp-tall screen caps the body at 320dp, while a 200dp screen gives 80dp,
    // which is raised to 96dp.
    val configuration = LocalConfiguration.current
    // Scrollable body capped at 40% of the screen height, but never below 96dp.
    Column(
        modifier = modifier
            .heightIn(
                max = (configuration.screenHeightDp * 0.4f).dp.coerceAtLeast(96.dp),
            )
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        content()
    }
}

internal const val ProgressWipeText = "Внимание: удаление установленной игры стирает игровой прогресс."

@Composable
internal fun ProgressWipeLine() {
    Text(
        text = ProgressWipeText,
        modifier = Modifier.fillMaxWidth(),
        color = QuanoroDanger,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * Removes every occurrence and then trims the leftover edge whitespace, so text holding only the
 * warning becomes empty.
 */
internal fun String.withoutProgressWipe(): String =
    replace(ProgressWipeText, "").trim()

internal fun String.hasProgressWipe(): Boolean =
    contains(ProgressWipeText)

@Composable
internal fun TextWithProgressWipe(
    text: String,
    color: Color = QuanoroMuted,
) {
    val body = text.withoutProgressWipe()
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Skipped when the text held nothing but the warning, so no empty Text adds a blank spaced
        // slot.
        if (body.isNotBlank()) {
            Text(
                text = body,
                modifier = Modifier.fillMaxWidth(),
                color = color,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Checks the original text because body no longer contains the warning, and the warning
        // shows once however many times it occurred.
        if (text.hasProgressWipe()) {
            ProgressWipeLine()
        }
    }
}
