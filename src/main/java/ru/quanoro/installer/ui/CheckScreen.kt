/*
 * Draws the screen for checking a package file from state passed in by the caller: a download
 * state, an optional report, an optional install outcome, and analyzing and installing flags.
 * Cards appear top to bottom in a fixed order: active download progress, the queue, a download
 * error, a failed install, the analysis notice, and then either the report with its install button
 * or a hint on how to open a file. Every action goes back through a callback. The screen keeps
 * only its scroll position and each banner's open or closed flag. StatusBanner is shared by
 * download errors, install failures and report issues, and it maps severity to a colour.
 */
package ru.quanoro.installer.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import ru.quanoro.installer.analyze.ApkReport
import ru.quanoro.installer.analyze.Issue
import ru.quanoro.installer.download.DownloadErrors
import ru.quanoro.installer.download.DownloadState
import ru.quanoro.installer.download.DownloadTask
import ru.quanoro.installer.install.InstallOutcome
import ru.quanoro.installer.ui.theme.QuanoroBlue
import ru.quanoro.installer.ui.theme.QuanoroCard
import ru.quanoro.installer.ui.theme.QuanoroDanger
import ru.quanoro.installer.ui.theme.QuanoroGreen
import ru.quanoro.installer.ui.theme.QuanoroMuted
import ru.quanoro.installer.ui.theme.QuanoroOk
import ru.quanoro.installer.ui.theme.QuanoroText
import ru.quanoro.installer.ui.theme.QuanoroWarn

/** Экран проверки файла: ход скачивания, очередь, ошибки, отчёт и установка. */
@Composable
fun CheckScreen(
    report: ApkReport?,
    analyzing: Boolean,
    download: DownloadState,
    onInstall: () -> Unit,
    installing: Boolean,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onCancelDownload: () -> Unit,
    onRemoveQueued: (String) -> Unit,
    install: InstallOutcome? = null,
) {
    // A paused download counts as active. The progress card stays visible with a Resume button,
    // and the resume row under an error and the empty-state hint are both suppressed.
    val active = download.running || download.paused

    // The column scrolls because it can stack several banners, the queue and the report card,
    // which together may be taller than the screen.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Проверка", color = QuanoroText, style = MaterialTheme.typography.displaySmall)

        if (active) {
            Card(colors = CardDefaults.cardColors(containerColor = QuanoroCard)) {
                Column(
                    Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // When the task has no title, a status word is shown instead, so the card
                    // heading is never blank.
                    val title = download.title.ifBlank {
                        if (download.paused) "Пауза" else "Скачивание"
                    }
                    Text(title, color = QuanoroText, style = MaterialTheme.typography.titleLarge)
                    LinearProgressIndicator(
                        progress = download.progress,
                        modifier = Modifier.fillMaxWidth(),
                        color = QuanoroGreen,
                        trackColor = QuanoroMuted.copy(alpha = 0.2f),
                    )
                    val speedText = formatSpeed(download.bytesPerSecond)
                    val etaText = formatEta(
                        download.received,
                        download.total,
                        download.bytesPerSecond,
                    )
                    // This builds a line such as "<received> / …" when the total is unknown (zero
                    // or less). Speed and ETA are added only while running and only if their
                    // formatters returned non-blank text. A paused download appends " · пауза"
                    // instead.
                    val meta = buildString {
                        append(formatSize(download.received))
                        append(" / ")
                        append(if (download.total > 0) formatSize(download.total) else "…")
                        if (download.running && speedText.isNotBlank()) {
                            append(" · ")
                            append(speedText)
                        }
                        if (download.running && etaText.isNotBlank()) {
                            append(" · ")
                            append(etaText)
                        }
                        if (download.paused) append(" · пауза")
                    }
                    Text(meta, color = QuanoroMuted)
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // There is a single toggle slot: a filled Resume button while paused,
                        // otherwise an outlined Pause button. Both buttons in the row use weight
                        // 1f, so they split the width evenly.
                        if (download.paused) {
                            Button(
                                onClick = onResume,
                                modifier = Modifier.weight(1f),
                                colors = ButtonDefaults.buttonColors(containerColor = QuanoroGreen),
                            ) { Text("Продолжить") }
                        } else {
                            OutlinedButton(
                                onClick = onPause,
                                modifier = Modifier.weight(1f),
                            ) { Text("Пауза") }
                        }
                        OutlinedButton(
                            onClick = onCancelDownload,
                            modifier = Modifier.weight(1f),
                        ) { Text("Отменить") }
                    }
                }
            }
        }

        // The queue is shown whether or not a download is active, so queued tasks can be removed
        // at any time.
        if (download.queue.isNotEmpty()) {
            QueueCard(download.queue, onRemoveQueued)
        }

        // The detail text is chosen in order. The hint from DownloadErrors.explain wins if
        // present. Next comes the resumable message, then the SHA-256 case, then a generic list of
        // checks. For example, a resumable error whose raw text contains "SHA-256" still gets the
        // resumable message, because that case is tested first.
        download.error?.let { raw ->
            val explained = DownloadErrors.explain(raw)
            val detail = explained.hint ?: when {
                download.resumable ->
                    "Недоскачанный файл сохранён. Нажмите «Продолжить» или скачайте ещё раз."
                raw.contains("SHA-256") ->
                    "Посчитанный хеш не совпал с каталогом. Файл обрезан или подменён — " +
                    "скачайте заново."
                else -> "Проверка: размер ответа сервера, целостность ZIP и SHA-256 из каталога, " +
                    "если он известен."
            }
            // Download errors are always shown at Block severity, whatever the error is. The
            // banner is not expandable, so the detail is always visible.
            StatusBanner(
                Issue.Severity.Block,
                explained.short,
                detail,
            )
            // This row appears only when there is no progress card. The "Сбросить" button calls
            // the same onCancelDownload as "Отменить" in the progress card.
            if (download.resumable && !active) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Button(
                        onClick = onResume,
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = QuanoroGreen),
                    ) { Text("Продолжить") }
                    OutlinedButton(onClick = onCancelDownload, modifier = Modifier.weight(1f)) {
                        Text("Сбросить")
                    }
                }
            }
        }

        // A failed install: its short text and hint, with Android's full report folded below.
        if (install != null && !install.ok) {
            // The full platform text is the collapsible detail. Whether it starts open comes from
            // install.expandFull, and the hint is shown above it when not blank.
            StatusBanner(
                Issue.Severity.Block,
                install.shortMessage,
                install.full,
                hint = install.hint,
                expandable = true,
                startOpen = install.expandFull,
            )
        }

        // This notice can appear together with an older report. Meanwhile, the install button
        // below stays disabled.
        if (analyzing) {
            Text("Разбираем файл…", color = QuanoroMuted)
        }

        if (report != null) {
            // Показываем только проблемы; если их нет — общий итог отчёта.
            val visibleIssues = report.issues.filter { it.severity != Issue.Severity.Ok }
            // If every issue is Ok, the report headline stands in for them. Otherwise distinctBy
            // keeps the first issue for each shortMessage, so that issue's severity and detail are
            // the ones shown.
            if (visibleIssues.isEmpty()) {
                StatusBanner(report.headline.severity, report.headline.shortMessage,
                    report.headline.detail)
            } else {
                // Удаляем дубликаты по shortMessage.
                visibleIssues.distinctBy { it.shortMessage }.forEach { issue ->
                    StatusBanner(issue.severity, issue.shortMessage, issue.detail)
                }
            }

            Card(colors = CardDefaults.cardColors(containerColor = QuanoroCard)) {
                Column(
                    Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(report.fileName, color = QuanoroText, style = MaterialTheme.typography.titleLarge)
                    MetaLine("Тип", report.kindLabel)
                    MetaLine("Android файла", report.requiredAndroid ?: "не указан")
                    MetaLine("Android телефона", report.deviceAndroid)
                    MetaLine("Архитектуры файла", report.fileAbiLabel)
                    MetaLine("Архитектуры телефона", report.deviceAbiLabel)
                    MetaLine("Пакет", report.packageName ?: "не разобран")
                    // Present parts are joined: versionName "1.2" and versionCode 45 give "1.2 ·
                    // 45". If both are null, or the name is blank and the code is null, the result
                    // is blank and "—" is shown.
                    MetaLine(
                        "Версия",
                        listOfNotNull(report.versionName, report.versionCode?.toString())
                            .joinToString(" · ").ifBlank { "—" },
                    )
                    MetaLine("Размер", formatSize(report.size))
                    // This line is shown only when OBB files exist, and it reports their count,
                    // not their names.
                    if (report.obb.isNotEmpty()) MetaLine("OBB", "${report.obb.size} файл.")
                    // There are three cases. True means the hash matched the catalog. False means
                    // the catalog had no hash. Null adds no line at all.
                    when (report.catalogSha256) {
                        true -> MetaLine("SHA-256", "совпал с каталогом")
                        false -> MetaLine(
                            "SHA-256",
                            "в каталоге нет — у старых файлов так бывает, проверили размер и ZIP",
                        )
                        null -> {}
                    }
                }
            }

            // Install is enabled only when the report allows it and no download is running, no
            // install is in progress and no analysis is underway. A paused download does not block
            // it.
            val canDo = report.canInstall && !download.running && !installing && !analyzing
            Button(
                onClick = onInstall,
                modifier = Modifier.fillMaxWidth(),
                enabled = canDo,
                colors = ButtonDefaults.buttonColors(containerColor = QuanoroGreen),
            ) {
                // The "installing" label takes precedence over the others. When canInstall is true
                // but the button is disabled for another reason, such as a running download, the
                // label still reads "Установить".
                Text(
                    when {
                        installing -> "Готовим установку…"
                        report.canInstall -> "Установить"
                        else -> "Установка заблокирована"
                    },
                )
            }
        } else if (!active && download.error == null) {
            // This is shown only when there is no report, no active download and no download
            // error, which amounts to an empty start state.
            Text(
                "Откройте APK, XAPK или APKS во вкладке «Файлы», через «Открыть с помощью» " +
                    "или скачайте с сайта.",
                color = QuanoroMuted,
            )
        }
    }
}

/**
 * Lists each queued task's title with a remove button. The title takes the remaining width, so the
 * button stays at the row's end.
 */
@Composable
private fun QueueCard(
    queue: List<DownloadTask>,
    onRemove: (String) -> Unit,
) {
    Card(colors = CardDefaults.cardColors(containerColor = QuanoroCard)) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Очередь", color = QuanoroText, style = MaterialTheme.typography.titleMedium)
            queue.forEach { task ->
                Row(
                    Modifier.fillMaxWidth(),
                ) {
                    Text(task.title, modifier = Modifier.weight(1f), color = QuanoroMuted)
                    // Queued tasks are removed by URL, not by title, so two tasks with the same
                    // title stay distinct.
                    TextButton(onClick = { onRemove(task.url) }) { Text("✕") }
                }
            }
        }
    }
}

/**
 * Stacks a small blue label above its value, used for each field of the report card.
 */
@Composable
private fun MetaLine(label: String, value: String) {
    Column {
        Text(label, color = QuanoroBlue, style = MaterialTheme.typography.labelLarge)
        Text(value, color = QuanoroText, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Renders one status card: a tinted title pill, an optional hint, and a detail text that can be
 * folded away when expandable is set.
 */
@Composable
private fun StatusBanner(
    severity: Issue.Severity,
    title: String,
    detail: String,
    hint: String? = null,
    expandable: Boolean = false,
    startOpen: Boolean = false,
) {
    // The when covers all three severities. The colour tints the title text and, at 16% alpha, the
    // pill behind it.
    val color = when (severity) {
        Issue.Severity.Ok -> QuanoroOk
        Issue.Severity.Warn -> QuanoroWarn
        Issue.Severity.Block -> QuanoroDanger
    }
    // Non-expandable banners are always open and show no toggle. Because remember has no key,
    // startOpen is read only on the first composition, and later changes to it do not reset the
    // flag.
    var open by remember { mutableStateOf(if (expandable) startOpen else true) }
    Card(colors = CardDefaults.cardColors(containerColor = QuanoroCard)) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                title,
                color = color,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(color.copy(alpha = 0.16f))
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            )
            // The hint stays visible whether the detail is folded or not.
            if (!hint.isNullOrBlank()) {
                TextWithProgressWipe(hint, QuanoroText)
            }
            if (expandable) {
                TextButton(onClick = { open = !open }) {
                    Text(if (open) "Скрыть подробности" else "Подробности")
                }
            }
            // The detail slides in and out with the default AnimatedVisibility animation as open
            // toggles.
            AnimatedVisibility(visible = open) {
                Text(detail, color = QuanoroText)
            }
        }
    }
}
