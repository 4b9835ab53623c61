/*
 * Checks an APK or split package file before installing it and builds an ApkReport with the
 * package details and a list of Issue entries. analyze resolves the file through SplitPackages and
 * looks up any installed copy of the same package. It also takes a snapshot of the device ABIs and
 * free space, and buildIssues turns these facts into Block and Warn entries. failed builds the
 * report used when resolving throws. packageArchive and the two PackageInfo extensions read
 * archive data, version codes and signing-certificate hashes across API levels.
 */
package ru.quanoro.installer.analyze

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.security.MessageDigest

/**
 * Анализ файла перед установкой: собирает [ApkReport] со сведениями о пакете и списком предупреждений.
 */
object ApkAnalyzer {

    /** Below API 28 only GET_SIGNATURES fills the legacy signatures field that signingCertSha256 reads. */
    @Suppress("DEPRECATION")
    private val SIGNING_FLAG =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES

    /**
     * catalogSha256 goes into the report unchanged, and no check in this object uses it.
     */
    fun analyze(context: Context, file: File, catalogSha256: Boolean? = null): ApkReport {
        // Any exception from resolve skips all further probing and returns the failed report, with
        // the exception message or a fallback text as zipError.
        val peeled = runCatching { SplitPackages.resolve(context, file) }.getOrElse {
            return failed(file, it.message ?: "Ошибка разбора файла.")
        }

        val pkgName = peeled.packageName

        // A null or blank package name skips the lookup, so installed stays null and the signature
        // and downgrade checks in buildIssues do not run.
        val installed = pkgName?.takeIf { it.isNotBlank() }?.let { installedInfo(context, it) }
        val device = AbiCompat.snapshot()

        // Если размер распакованной установки не дался, принимаем его за размер файла как есть…
        val requiredSize = peeled.installSize.takeIf { it > 0 } ?: file.length()

        // fileSize is the raw file length and is used only for the empty-file check. installSize
        // is the resolved or fallback size and feeds the free-space check.
        val issues = buildIssues(
            fileSize = file.length(),
            zipOk = peeled.zipOk,
            packageName = pkgName,
            versionCode = peeled.versionCode,
            minSdk = peeled.minSdk,
            abis = peeled.abis,
            device = device,
            cert = peeled.certSha256,
            installed = installed,
            installSize = requiredSize,
            freeBytes = DeviceProbe.freeBytes()
        )
        // splitCount and installParts both come from peeled.parts, and the ABI and Android labels
        // are formatted by AbiCompat.
        return ApkReport(
            file = file,
            fileName = file.name,
            size = file.length(),
            zipOk = peeled.zipOk,
            zipError = peeled.zipError,
            packageName = pkgName,
            versionName = peeled.versionName,
            versionCode = peeled.versionCode,
            minSdk = peeled.minSdk,
            targetSdk = peeled.targetSdk,
            abis = peeled.abis,
            deviceAbis = device.all,
            fileAbiLabel = AbiCompat.fileLabel(peeled.abis),
            deviceAbiLabel = device.label,
            requiredAndroid = peeled.minSdk?.let { AbiCompat.androidRequired(it) },
            deviceAndroid = "Android ${Build.VERSION.RELEASE}",
            certSha256 = peeled.certSha256,
            installed = installed,
            catalogSha256 = catalogSha256,
            issues = issues,
            kind = peeled.kind,
            splitCount = peeled.parts.size,
            installParts = peeled.parts,
            installSize = requiredSize,
            obb = peeled.obb
        )
    }

    /**
     * All package fields are null, the ABI list is empty, and the issues list holds only the
     * single Block entry. No installed-app lookup is made, and the parameters not passed here keep
     * ApkReport's defaults.
     */
    fun failed(file: File, detail: String): ApkReport = ApkReport(
        file = file,
        fileName = file.name,
        size = file.length(),
        zipOk = false,
        zipError = detail,
        packageName = null,
        versionName = null,
        versionCode = null,
        minSdk = null,
        targetSdk = null,
        abis = emptyList(),
        deviceAbis = emptyList(),
        fileAbiLabel = "—",
        deviceAbiLabel = AbiCompat.snapshot().label,
        requiredAndroid = null,
        deviceAndroid = "Android ${Build.VERSION.RELEASE}",
        certSha256 = null,
        installed = null,
        catalogSha256 = null,
        issues = listOf(
            Issue(
                Issue.Severity.Block,
                "Файл битый или не является APK",
                "Если вы скачивали его через браузер, попробуйте скачать через приложение и установить."
            )
        )
    )

    // ---- Парсинг APK встроенным менеджером пакетов ----

    /**
     * Разбирает архив сначала с сертификатами подписи, затем без флагов;
     * предпочитает результат, в котором есть имя пакета.
     */
    fun packageArchive(context: Context, file: File): PackageInfo? {
        // The first pass asks for signing data, so a result returned here is one that
        // signingCertSha256 can read.
        val first = parseArchive(context, file, SIGNING_FLAG)
        // Пришли имя - берём сразу, сохраняя все подробности.
        if (first?.packageName.isNullOrBlank().not()) return first
        // Не парсится полностью, но вытянули имя — результат лучше, чем ничего.
        val second = parseArchive(context, file, 0)
        // The flagless pass can still yield a package name when the pass that collects signatures
        // fails.
        if (second?.packageName.isNullOrBlank().not()) return second
        // If neither pass has a name, the first non-null result wins, and null is returned only
        // when both parses failed.
        return first ?: second
    }

    /**
     * Any exception becomes null, so packageArchive can simply try its next pass.
     */
    private fun parseArchive(context: Context, file: File, flags: Int): PackageInfo? {
        val pm = context.packageManager
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From API 33 the PackageInfoFlags overload takes the same bits widened to Long.
                pm.getPackageArchiveInfo(file.absolutePath, PackageManager.PackageInfoFlags.of(flags.toLong()))
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageArchiveInfo(file.absolutePath, flags)
            }
        } catch (_: Exception) {
            null
        }
    }

    // ---- Уже установленное приложение ----

    private fun installedInfo(context: Context, packageName: String): InstalledApp? {
        val pm = context.packageManager
        return try {
            val installed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On API 33+ GET_SIGNING_CERTIFICATES is requested directly. Below that,
                // SIGNING_FLAG picks the flag for the running level.
                pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()))
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(packageName, SIGNING_FLAG)
            }
            // certSha256 can still be null here when the package reports no signers.
            InstalledApp(
                versionName = installed.versionName,
                versionCode = installed.longVersionCodeCompat(),
                certSha256 = installed.signingCertSha256()
            )
        } catch (_: Exception) {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // that exception lands here.
            null // Не установлен - ветка «приложение ещё не установлено».
        }
    }

    // ---- Сборка предупреждений ----

    private fun buildIssues(
        fileSize: Long,
        zipOk: Boolean,
        packageName: String?,
        versionCode: Long?,
        minSdk: Int?,
        abis: List<String>,
        device: AbiCompat.Snapshot,
        cert: String?,
        installed: InstalledApp?,
        installSize: Long,
        freeBytes: Long
    ): List<Issue> {
        // Issues are added in a fixed order: empty file, broken archive, space, Android version,
        // ABI, signature, downgrade, and finally Ok.
        val out = mutableListOf<Issue>()

        if (fileSize <= 0) {
            out += Issue(Issue.Severity.Block, "Файл пустой", "Размер 0 байт. Скачайте заново.")
        }
        // The archive counts as broken if the zip is unreadable, or if it opens but yields neither
        // a package name nor a minSdk.
        if (!zipOk || (packageName.isNullOrBlank() && minSdk == null)) {
            out += Issue(
                Issue.Severity.Block,
                "Файл битый или не является APK",
                "Если вы скачивали его через браузер, попробуйте скачать через приложение и установить."
            )
        }
        // Места должно хватить на саму установку, не только на загрузку.
        DeviceProbe.neededForInstall(installSize).let { need ->
            if (freeBytes in 1 until need) {
                // Only a freeBytes of 1 or more that is below need blocks the install. Zero or
                // negative free space never triggers this check, and free space exactly equal to
                // need passes. For example, with need at 500 MB and 300 MB free, this adds a
                // Block.
                out += Issue(
                    Issue.Severity.Block,
                    "Мало места",
                    "Для установки нужно около ${DeviceProbe.formatBytes(need)}, " +
                        "свободно ${DeviceProbe.formatBytes(freeBytes)}."
                )
            }
        }
        // Example: a minSdk of 30 on a device at SDK 29 adds a Block.
        if (minSdk != null && minSdk > Build.VERSION.SDK_INT) {
            out += Issue(
                Issue.Severity.Block,
                "Ваша версия Android ниже",
                "Файлу нужен ${AbiCompat.androidRequired(minSdk)}, у вас Android ${Build.VERSION.RELEASE}."
            )
        }
        // mismatch returns an Issue or null, and only an Issue is appended.
        AbiCompat.mismatch(abis, device)?.let { out += it }
        // Both hashes must be known and must differ. If any of installed, cert or the installed
        // hash is null, the check is skipped.
        if (installed != null && cert != null && installed.certSha256 != null && cert != installed.certSha256) {
            out += Issue(
                Issue.Severity.Block,
                "Подпись не совпадает с уже установленной игрой",
                "Возможно, вы скачивали мод не у нас или у вас установлен оригинал из Google Play. " +
                    "Для корректной установки нужно удалить оригинальную версию или чужой мод. " +
                    "Внимание: удаление установленной игры стирает игровой прогресс."
            )
        }
        // Installed 120 against a file with 110 gives this Warn, while equal codes give nothing.
        // Because this is a Warn, the Ok entry can still follow.
        if (installed != null && versionCode != null && installed.versionCode > versionCode) {
            out += Issue(
                Issue.Severity.Warn,
                "У вас уже установлена более свежая версия приложения.",
                "Установлено versionCode ${installed.versionCode}, в файле $versionCode. " +
                    "Удалите текущую версию в настройках Android, если нужно поставить эту. " +
                    "Внимание: удаление установленной игры стирает игровой прогресс."
            )
        }
        // Ok is added whenever no Block exists, even alongside a Warn. So the returned list is
        // never empty.
        if (out.none { it.severity == Issue.Severity.Block }) {
            out += Issue(
                Issue.Severity.Ok,
                "Файл целый, можно устанавливать",
                "Архив читается, архитектура подходит этому телефону."
            )
        }
        return out
    }
}

/** Версия с поддержкой длинных версий APK. */
fun PackageInfo.longVersionCodeCompat(): Long =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) longVersionCode else @Suppress("DEPRECATION") versionCode.toLong()

/** SHA-256 первого сертификата подписи APK. */
fun PackageInfo.signingCertSha256(): String? {
    // Below API 28 the legacy signatures array is filled only when GET_SIGNATURES was requested.
    val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        signingInfo?.apkContentsSigners
    } else {
        @Suppress("DEPRECATION") signatures
    }
    // A null signingInfo, a null signer array or an empty signer array all give null.
    val first = signers?.firstOrNull() ?: return null
    // The digest covers the certificate's encoded bytes. Formatting each byte as two lowercase hex
    // digits gives a 64-character string.
    val md = MessageDigest.getInstance("SHA-256").digest(first.toByteArray())
    return md.joinToString("") { "%02x".format(it) }
}
