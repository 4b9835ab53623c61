/*
 * Shows the app's stored package files as a list with buttons to pick new files, open or delete
 * one, and clear them all. The caller owns the file list and every file action, so this screen
 * only draws and raises callbacks. Clearing all files and deleting one each go through a
 * confirmation dialog held in local state. The helpers below turn byte counts, rates and remaining
 * bytes into short Russian labels.
 */
package ru.quanoro.installer.ui

import android.content.res.Configuration
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import java.io.File
import ru.quanoro.installer.ui.theme.QuanoroDanger
import ru.quanoro.installer.ui.theme.QuanoroGreen
import ru.quanoro.installer.ui.theme.QuanoroMuted
import ru.quanoro.installer.ui.theme.QuanoroText

@Composable
fun FilesScreen(
    files: List<File>,
    onPick: () -> Unit,
    onOpen: (File) -> Unit,
    onDelete: (File) -> Unit,
    onClear: () -> Unit,
) {
    // Read from the current configuration on each recomposition. Landscape trims padding and
    // spacing, uses a smaller title, hides the hint text and puts the two buttons side by side.
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Kept with remember rather than rememberSaveable, so an open dialog lasts across
    // recompositions but not past the composition itself.
    var confirmClear by remember { mutableStateOf(false) }
    // A non-null value both opens the delete dialog and names its file, so only one deletion can
    // wait for confirmation at a time.
    var pendingDelete by remember { mutableStateOf<File?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp, vertical = if (landscape) 12.dp else 20.dp),
        verticalArrangement = Arrangement.spacedBy(if (landscape) 8.dp else 16.dp),
    ) {
        Text("Файлы", color = QuanoroText, style = if (landscape) MaterialTheme.typography.titleLarge else MaterialTheme.typography.displaySmall)

        if (!landscape) {
            Text(
                "Выберите APK, XAPK или APKS из загрузок приложения или откройте файл из Telegram, Chrome и «Загрузок».",
                color = QuanoroMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        if (landscape) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Button(
                    onClick = onPick,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = QuanoroGreen),
                ) {
                    Text("Выбрать файл(ы)")
                }
                // Disabled when the list is empty, and the label turns muted to match, so the
                // clear dialog can only open with files present.
                OutlinedButton(
                    onClick = { confirmClear = true },
                    modifier = Modifier.weight(1f),
                    enabled = files.isNotEmpty(),
                ) {
                    Text("Очистить", color = if (files.isEmpty()) QuanoroMuted else QuanoroDanger)
                }
            }
        } else {
            Button(
                onClick = onPick,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = QuanoroGreen),
            ) {
                Text("Выбрать файл(ы)")
            }
            OutlinedButton(
                onClick = { confirmClear = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = files.isNotEmpty(),
            ) {
                Text("Очистить", color = if (files.isEmpty()) QuanoroMuted else QuanoroDanger)
            }
        }

        // The confirm button resets the flag before calling onClear, so the dialog closes whatever
        // the callback does.
        if (confirmClear) {
            AlertDialog(
                onDismissRequest = { confirmClear = false },
                title = { Text("Очистить файлы?") },
                text = { Text("Удалить все скачанные в приложение файлы? Установленные приложения не затронутся.") },
                confirmButton = {
                    TextButton(onClick = { confirmClear = false; onClear() }) {
                        Text("Очистить", color = QuanoroDanger)
                    }
                },
                dismissButton = {
                    TextButton(onClick = { confirmClear = false }) { Text("Отмена") }
                },
            )
        }

        // The file is captured by the lambdas, so confirming still deletes the chosen file after
        // pendingDelete has been reset to null.
        pendingDelete?.let { file ->
            AlertDialog(
                onDismissRequest = { pendingDelete = null },
                title = { Text("Удалить файл?") },
                text = { Text("Файл будет удалён из хранилища приложения.") },
                confirmButton = {
                    TextButton(onClick = { pendingDelete = null; onDelete(file) }) {
                        Text("Удалить", color = QuanoroDanger)
                    }
                },
                dismissButton = {
                    TextButton(onClick = { pendingDelete = null }) { Text("Отмена") }
                },
            )
        }

        // Weight 1 makes the placeholder or the list take all the height left under the buttons.
        if (files.isEmpty()) {
            Text("Пока нет скачанных в приложение файлов.", color = QuanoroMuted, modifier = Modifier.weight(1f))
        } else {
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                contentPadding = PaddingValues(bottom = 24.dp),
            ) {
                // Rows are keyed by absolute path. Two entries with the same path would give
                // duplicate keys, which LazyColumn rejects.
                items(files, key = { it.absolutePath }) { file ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(file.name, color = QuanoroText)
                            // The size is read from disk each time the row is composed. A missing
                            // file reports 0 and shows "0 Б".
                            Text(formatSize(file.length()), color = QuanoroMuted)
                        }
                        TextButton(onClick = { onOpen(file) }) { Text("Открыть") }
                        TextButton(onClick = { pendingDelete = file }) { Text("Удалить", color = QuanoroDanger) }
                    }
                }
            }
        }
    }
}

/**
 * Uses 1024-based units. For example, 1536 bytes is at least 1024 but under 1024², so it becomes
 * 1536/1024 = "1.5 КБ". Gigabytes get two decimals. String.format uses the default locale, so the
 * separator may be a comma.
 */
fun formatSize(bytes: Long): String = when {
    bytes < 1024 -> "$bytes Б"
    bytes < 1024 * 1024 -> "%.1f КБ".format(bytes / 1024.0)
    // The Long literal makes the limit a Long, so the comparison is done in Long arithmetic.
    bytes < 1024L * 1024 * 1024 -> "%.1f МБ".format(bytes / (1024.0 * 1024))
    else -> "%.2f ГБ".format(bytes / (1024.0 * 1024 * 1024))
}

/**
 * Zero or negative rates give an empty string, so callers can show no speed before any is
 * measured. For example, 2048 gives "2.0 КБ/с".
 */
fun formatSpeed(bps: Long): String = if (bps <= 0) "" else "${formatSize(bps)}/с"

/**
 * Remaining bytes are divided by the rate with integer division. For example, total 10 000 000,
 * received 1 000 000 and a rate of 50 000 give 180 s, so m = 3 and the result is "осталось 3 мин".
 * From one minute up, the leftover seconds are dropped and minutes are rounded down.
 */
fun formatEta(received: Long, total: Long, bps: Long): String {
    // This guard avoids dividing by zero. It also gives an empty string once received reaches
    // total, or when total is zero or negative.
    if (bps <= 0 || total <= received) return ""
    val sec = ((total - received) / bps).coerceAtLeast(0)
    val m = sec / 60
    val s = sec % 60
    return when {
        // Only one unit is ever shown. For example, 45 s remaining gives "осталось 45 с", and 59 s
        // is the largest value shown in seconds.
        m > 0 -> "осталось $m мин"
        else -> "осталось $s с"
    }
}
