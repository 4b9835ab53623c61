package ru.quanoro.installer.analyze

/** Снимок установленного приложения: версия и SHA-256 сертификата. */
data class InstalledApp(
    val versionName: String?,
    val versionCode: Long,
    val certSha256: String?,
)
