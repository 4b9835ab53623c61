/*
 * Shows a four-tab app shell whose site tab stays composed underneath, with the other tabs drawn
 * over it as an opaque layer. On top of that come a busy overlay and three dialogs: a failure
 * guide, an install-done notice and a required update. Three view-model state flows drive what is
 * shown. User actions go back to the model as method references or lambdas. Each overlay or dialog
 * appears only while its ui flag or value is set, and it goes away when the model clears that
 * flag.
 */
package ru.quanoro.installer.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemColors
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import ru.quanoro.installer.QuanoroViewModel
import ru.quanoro.installer.download.DownloadErrors
import ru.quanoro.installer.ui.theme.QuanoroBg
import ru.quanoro.installer.ui.theme.QuanoroDanger
import ru.quanoro.installer.ui.theme.QuanoroGreen
import ru.quanoro.installer.ui.theme.QuanoroMuted
import ru.quanoro.installer.ui.theme.QuanoroText

@Composable
fun MainScreen(model: QuanoroViewModel) {
    // Lifecycle-aware collection pauses while the screen is below STARTED, and each new value
    // recomposes the readers below.
    val ui by model.ui.collectAsStateWithLifecycle()
    val download by model.download.collectAsStateWithLifecycle()
    val device by model.device.collectAsStateWithLifecycle()

    // The OpenDocument contract yields null when the user backs out of the picker, so only a real
    // uri reaches openPicked.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) model.openPicked(uri)
    }

    Scaffold(
        bottomBar = {
            NavigationBar(containerColor = Color(0xFF181A20), contentColor = QuanoroText) {
                // A tab's index is its position in this list, and ui.tab is matched against the
                // same numbers below (0 site, 1 files, 2 check, 3 device). Reordering these labels
                // means changing those when branches too.
                listOf("Сайт", "Файлы", "Проверка", "Устройство").forEachIndexed { index, label ->
                    NavigationBarItem(
                        selected = ui.tab == index,
                        onClick = { model.selectTab(index) },
                        icon = {},
                        label = { Text(label) },
                        colors = navColors(),
                    )
                }
            }
        },
        containerColor = QuanoroBg,
    ) { inner ->
        Box(Modifier.fillMaxSize().background(QuanoroBg).padding(inner)) {
            // Сайт всегда в композиции, остальные вкладки рисуются поверх него.
            SiteScreen(
                download.running || download.paused || download.queue.isNotEmpty(),
                model::downloadFromSite,
                Modifier.fillMaxSize(),
                ui.tab == 0,
            )
            // On tab 0 nothing is layered, so the always-composed site view is what the user sees.
            if (ui.tab != 0) {
                // The opaque background hides the site view while another tab is shown on top of
                // it.
                Box(Modifier.fillMaxSize().background(QuanoroBg)) {
                    when (ui.tab) {
                        // The picker is launched with a match-all mime pattern, so any document
                        // type can be chosen, not only packages.
                        1 -> FilesScreen(
                            ui.localApks,
                            { picker.launch(arrayOf("*/*")) },
                            model::openLocal,
                            model::deleteFile,
                            model::clearFiles,
                        )
                        // The whole download state goes in together with the pause, resume, cancel
                        // and remove-from-queue actions, so queue control lives on this tab.
                        2 -> CheckScreen(
                            ui.report,
                            ui.busy,
                            download,
                            model::install,
                            ui.installing,
                            model::pauseDownload,
                            model::resumeDownload,
                            model::cancelDownload,
                            model::removeQueued,
                            ui.install,
                        )
                        3 -> DeviceScreen(device)
                    }
                }
            }
        }
    }

    // A translucent full-screen layer with an empty click handler and no indication swallows taps,
    // so nothing behind it can be pressed while the model is busy.
    if (ui.busy) {
        Box(
            Modifier.fillMaxSize().background(Color(0xCC1F2128))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = {}),
            contentAlignment = Alignment.Center,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(color = QuanoroGreen, modifier = Modifier.size(48.dp))
                Text(ui.busyLabel, color = QuanoroText)
            }
        }
    }

    if (ui.needsFailureGuide) {
        val install = ui.install
        // A report headline is used only when the report itself says it needs reporting.
        val headline = ui.report?.takeIf { it.needsReport }?.headline
        // Inside this block, download names the explained error, not the download state collected
        // above.
        val download = download.error?.let { DownloadErrors.explain(it) }
        // Sources are checked in a fixed priority: failed install, then download error, then
        // report headline. If an install failed and a download error is also set, the install's
        // message wins.
        val shortMessage =
            when {
                install?.ok == false -> install.shortMessage
                download != null -> download.short
                headline != null -> headline.shortMessage
                else -> null
            }

        val hint =
            when {
                install?.ok == false -> install.hint
                download != null -> download.hint
                headline != null -> headline.detail
                else -> null
            }

        // The generic file-problem title also covers the case where no source produced any text.
        val title =
            when {
                install?.ok == false -> "Установка не удалась"
                download != null -> "Скачивание не удалось"
                else -> "Проблема с файлом"
            }

        // The flag is remembered inside the if block, so it is dropped when the guide hides and
        // starts false each time the guide reappears.
        var cancelReady by remember { mutableStateOf(false) }
        // Закрыть диалог можно только через 5 секунд после показа
        LaunchedEffect(title, shortMessage) {
            // Resetting first means a change of title or message hides the close option again for
            // a full new wait.
            cancelReady = false
            delay(5000)
            cancelReady = true
        }

        // Outside clicks never dismiss this dialog. A back press or dismiss request only works
        // after the wait and while no report is being sent.
        AlertDialog(
            onDismissRequest = { if (cancelReady && !ui.reportSending) model.dismissInstallReport() },
            title = { Text(title) },
            text = {
                DialogScrollBody {
                    if (shortMessage != null) Text(shortMessage)
                    if (hint != null) Text(hint)
                    // The model's failure text is shown in the danger colour, in addition to the
                    // message and hint.
                    ui.failureMessage?.let { Text(it, color = QuanoroDanger) }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !ui.reportSending,
                    onClick = { model.sendFailureReport() },
                ) { Text(if (ui.reportSending) "Отправка…" else "Отправить отчёт") }
            },
            dismissButton = if (cancelReady) {
                {
                    // The close button exists only after the wait, and it is disabled during
                    // sending so the report is not cut off midway.
                    TextButton(
                        enabled = !ui.reportSending,
                        onClick = { model.dismissInstallReport() },
                        colors = ButtonDefaults.textButtonColors(contentColor = QuanoroMuted),
                    ) { Text("Закрыть") }
                }
            } else null,
            properties = DialogProperties(
                dismissOnBackPress = cancelReady && !ui.reportSending,
                dismissOnClickOutside = false,
            ),
        )
    }

    if (ui.installCongrats) {
        // The title drops the file extension, so "game.apk" becomes "game". A name with no dot is
        // kept whole, and a blank result shows no text.
        val done = ui.report?.fileName?.substringBeforeLast('.')?.takeIf { it.isNotBlank() }
        AlertDialog(
            onDismissRequest = model::dismissInstallDone,
            title = { Text("Установлено") },
            text = {
                DialogScrollBody {
                    if (done != null) Text(done)
                }
            },
            confirmButton = {
                if (model.canLaunchInstalled()) {
                    TextButton(onClick = { model.playInstalled() }) { Text("Открыть") }
                } else {
                    TextButton(onClick = { model.dismissInstallDone() }) { Text("Готово") }
                }
            },
            dismissButton = if (model.canLaunchInstalled()) {
                {
                    TextButton(
                        onClick = { model.dismissInstallDone() },
                        colors = ButtonDefaults.textButtonColors(contentColor = QuanoroMuted),
                    ) { Text("Закрыть") }
                }
            } else null,
            properties = DialogProperties(dismissOnClickOutside = false),
        )
    }

    // The update dialog has no dismiss path: back, outside clicks and dismiss requests are all
    // ignored. It stays until the model clears ui.update.
    ui.update?.let { update ->
        AlertDialog(
            onDismissRequest = {}, // нельзя отмахнуться от обновления
            title = { Text("Доступно обновление") },
            text = {
                DialogScrollBody {
                    Text(update.message)
                    // Here download is the collected download state again, since the shadowing
                    // name only applies inside the failure block.
                    if (download.running) Text("Скачивание…")
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !download.running && !ui.updatingSelf,
                    onClick = { model.startRequiredUpdate() },
                ) { Text(if (download.running || ui.updatingSelf) "Обновление…" else "Обновить") }
            },
            properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
        )
    }
}

/**
 * Selected items are drawn in green on a dark green indicator, and unselected items in the muted
 * colour.
 */
@Composable
private fun navColors(): NavigationBarItemColors = NavigationBarItemDefaults.colors(
    selectedIconColor = QuanoroGreen, selectedTextColor = QuanoroGreen,
    indicatorColor = Color(0xFF1F3D1E), unselectedIconColor = QuanoroMuted,
    unselectedTextColor = QuanoroMuted,
)
