package ru.quanoro.installer

import java.io.File
import ru.quanoro.installer.analyze.ApkReport
import ru.quanoro.installer.download.InstallerUpdate
import ru.quanoro.installer.install.InstallOutcome

/** Состояние экранов: вкладка, отчёт проверки, ход установки и окна. */
data class AppUiState(
    val tab: Int = 0,
    val localApks: List<File> = emptyList(),
    val report: ApkReport? = null,
    val busy: Boolean = false,
    val busyLabel: String = "Разбираем файл…",
    val install: InstallOutcome? = null,
    val installing: Boolean = false,
    val waitingForInstaller: Boolean = false,
    val reportSending: Boolean = false,
    val reportSent: Boolean = false,
    val failureMessage: String? = null,
    val needsFailureGuide: Boolean = false,
    val installCongrats: Boolean = false,
    val update: InstallerUpdate? = null,
    val updatingSelf: Boolean = false,
)
