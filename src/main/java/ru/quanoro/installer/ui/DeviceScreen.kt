/*
 * Shows a scrollable device screen that lays out the fields of one DeviceInfo as labelled rows
 * inside a single card, each row drawn by MetaLine as a label stacked over its value.
 */
package ru.quanoro.installer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.quanoro.installer.analyze.DeviceInfo
import ru.quanoro.installer.ui.theme.QuanoroBlue
import ru.quanoro.installer.ui.theme.QuanoroCard
import ru.quanoro.installer.ui.theme.QuanoroText

// --- Экран «Устройство» --------------------------------------------------------------

@Composable
fun DeviceScreen(info: DeviceInfo) {
    // Padding is applied after verticalScroll, so it sits inside the scrolled content and scrolls
    // with it rather than staying fixed at the edges.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Устройство", color = QuanoroText, style = MaterialTheme.typography.displaySmall)
        Card(colors = CardDefaults.cardColors(containerColor = QuanoroCard)) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Values are shown as DeviceInfo holds them, since no formatting or unit
                // conversion happens here.
                MetaLine("Свободно", "${info.storageFree} из ${info.storageTotal}")
                MetaLine("Android", info.android)
                MetaLine("Архитектуры", "${info.abiLabel} · ${info.abiRaw}")
                MetaLine("Процессор", info.cpu)
                MetaLine("GPU", info.gpu)
                MetaLine("ОЗУ", info.ram)
                MetaLine("Ядра", info.cores)
                MetaLine("Экран", info.screen)
                MetaLine("Модель", info.model)
                // The security patch row appears only when patch is non-null; otherwise it is left
                // out with no placeholder.
                info.patch?.let { MetaLine("Патч безопасности", it) }
            }
        }
    }
}

/**
 * Draws no gap between label and value; spacing between rows comes from the parent Column's 8.dp
 * spacedBy.
 */
@Composable
private fun MetaLine(label: String, value: String) {
    Column {
        Text(label, color = QuanoroBlue, style = MaterialTheme.typography.labelLarge)
        Text(value, color = QuanoroText, style = MaterialTheme.typography.bodyMedium)
    }
}
