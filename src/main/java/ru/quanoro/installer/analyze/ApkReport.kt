package ru.quanoro.installer.analyze

import java.io.File

/**
 * Результат анализа подготовленного файла.
 */
data class ApkReport(
    val file: File,
    val fileName: String,
    val size: Long,
    val zipOk: Boolean,
    val zipError: String?,
    val packageName: String?,
    val versionName: String?,
    val versionCode: Long?,
    val minSdk: Int?,
    val targetSdk: Int?,
    val abis: List<String>,
    val deviceAbis: List<String>,
    val fileAbiLabel: String,
    val deviceAbiLabel: String,
    val requiredAndroid: String?,
    val deviceAndroid: String,
    val certSha256: String?,
    /** null — не установлено. */
    val installed: InstalledApp?,
    val catalogSha256: Boolean? = null,
    val issues: List<Issue>,
    val kind: PackageKind = PackageKind.Apk,
    val splitCount: Int = 1,
    /** Части пакета для установки. */
    val installParts: List<InstallPart> = emptyList(),
    /** Суммарный размер для установки; по умолчанию равен [size]. */
    val installSize: Long = size,
    /** OBB-файлы данных. */
    val obb: List<ObbPart> = emptyList(),
) {
    /**
     * Only Block issues stop installation, so Warn issues still allow it. An empty issue list also
     * allows installation.
     */
    val canInstall: Boolean get() = issues.none { it.severity == Issue.Severity.Block }

    /** Есть ли хоть одна проблема уровня Block или Warn. */
    val needsReport: Boolean get() = issues.any {
        // Ok issues never count, so a report holding only Ok issues, or none at all, returns
        // false.
        it.severity == Issue.Severity.Block || it.severity == Issue.Severity.Warn
    }

    /** Короткая метка формата для значка: "APK", "XAPK · 3 ч.", "APKM · 3 ч.". */
    val kindLabel: String get() = when (kind) {
        // A plain APK shows no part count, and splitCount is ignored here.
        PackageKind.Apk -> "APK"
        // splitCount is shown as stored, so it reads "1 ч." unless the caller sets it.
        PackageKind.Apks -> "APKS · $splitCount ч."
        PackageKind.Xapk -> "XAPK · $splitCount ч."
        PackageKind.Apkm -> "APKM · $splitCount ч."
    }

    /** Главное в шапке списка проблем: блок, иначе первое замечание, иначе «всё чисто». */
    val headline: Issue get() = issues.firstOrNull { it.severity == Issue.Severity.Block }
        ?: issues.firstOrNull { it.severity == Issue.Severity.Warn }
        ?: Issue(Issue.Severity.Ok, "Файл целый, можно устанавливать", "Проверки пройдены.")
}
