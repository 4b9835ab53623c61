/*
 * Installs an analyzed package by streaming its parts into a PackageInstaller session and
 * committing it, with the session's status sent to InstallStatusActivity. install runs in a fixed
 * order: it checks free space, tries to copy OBB files out of the archive into shared storage,
 * then creates, fills and commits the session. The two permission methods let a caller check and
 * request the install-unknown-apps setting before calling install.
 */
package ru.quanoro.installer.install

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipFile
import ru.quanoro.installer.analyze.ApkReport
import ru.quanoro.installer.analyze.DeviceProbe
import ru.quanoro.installer.analyze.InstallPart
import ru.quanoro.installer.analyze.ObbPart

/** Установка через PackageInstaller-сессию с системным подтверждением. */
class FlavorInstaller : Installer {
    override val usesSystemSheet = false

    override fun needsUnknownSources(context: Context) =
        !context.packageManager.canRequestPackageInstalls()

    override fun unknownSourcesIntent(context: Context) =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
            // The package: URI points the settings screen at this app's own entry.
            data = Uri.parse("package:${context.packageName}")
        }

    @Throws(IOException::class)
    override fun install(context: Context, report: ApkReport) {
        // With no listed parts, the whole report file is written as one session entry named
        // app.apk, sized by the file's length.
        val parts = report.installParts.ifEmpty {
            listOf(InstallPart("app.apk", report.file.length(), report.file))
        }

        // Only a free value from 1 up to needed minus 1 throws IllegalStateException, and a free
        // value of 0 skips the check; for example, needed 500 MB with free 300 MB throws, while
        // free 0 continues.
        val needed = DeviceProbe.neededForInstall(report.installSize)
        DeviceProbe.freeBytes().let { free ->
            if (free in 1 until needed)
                error("Мало места: нужно ${DeviceProbe.formatBytes(needed)}, свободно ${DeviceProbe.formatBytes(free)}.")
        }

        // Сбой копирования OBB не мешает установке.
        runCatching { copyObb(report) }

        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        // The size hint is set only when the report has a positive install size.
        if (report.installSize > 0) params.setSize(report.installSize)
        val sessionId = installer.createSession(params)

        installer.openSession(sessionId).use { session ->
            // A part that fails to write abandons the session, releasing what it has staged.
            for (p in parts) try {
                // -1 — размер неизвестен.
                val size = if (p.size > 0) p.size else -1L
                // Each part is written under its own session name, starting at offset 0.
                session.openWrite(p.sessionName, 0, size).use { out ->
                    p.openStream().use { it.copyTo(out) }
                    // fsync pushes the written bytes to storage before the stream closes and the
                    // session is committed.
                    session.fsync(out)
                }
            } catch (e: Exception) {
                session.abandon()
                throw e
            }

            // На API 31+ флаг изменяемости обязателен.
            val statusIntent = PendingIntent.getActivity(
                context,
                sessionId,
                Intent(context, InstallStatusActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0),
            )
            // Commit runs inside the use block after every part is written. The pending intent's
            // request code is the session id, so different sessions get distinct pending intents.
            session.commit(statusIntent.intentSender)
        }
    }

    /** Копирует OBB-файлы из архива в Android/obb/<pkg>/. */
    @Throws(IOException::class)
    private fun copyObb(report: ApkReport) {
        // Nothing is copied without a package name or an OBB list.
        val pkg = report.packageName ?: return
        if (report.obb.isEmpty()) return
        val target = File(Environment.getExternalStorageDirectory(), "Android/obb/$pkg")
        // A failed mkdirs is ignored, and any later write failure propagates to the runCatching in
        // install.
        runCatching { target.mkdirs() }
        val targetPath = target.canonicalPath + File.separator
        ZipFile(report.file).use { zip ->
            for (obb: ObbPart in report.obb) {
                val entry = zip.getEntry(obb.zipEntry) ?: continue
                val outFile = File(target, obb.fileName)
                // Entries whose file name resolves outside the target directory, such as one
                // containing ../, are skipped, as are entries missing from the archive.
                if (!outFile.canonicalPath.startsWith(targetPath)) continue
                zip.getInputStream(entry).use { input ->
                    FileOutputStream(outFile).use { input.copyTo(it) }
                }
            }
        }
    }
}
