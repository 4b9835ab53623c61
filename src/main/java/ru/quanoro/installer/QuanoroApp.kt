package ru.quanoro.installer

import android.app.Application
import ru.quanoro.installer.download.DownloadRepository
import ru.quanoro.installer.install.FlavorInstaller
import ru.quanoro.installer.install.Installer

/** Приложение: общие для экранов и сервиса загрузки и способ установки. */
class QuanoroApp : Application() {
    val downloads: DownloadRepository by lazy { DownloadRepository(this) }
    val installer: Installer = FlavorInstaller()
}
