/*
 * Describes one APK of an install session, either as a plain file or as an entry inside a zip
 * archive, and opens a byte stream for it. For an archive entry, the returned stream owns the
 * ZipFile it was read from.
 */
package ru.quanoro.installer.analyze

import java.io.File
import java.io.FileInputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipFile

/**
 * Часть сессии установки: APK-файл или запись в архиве, откуда читать байты.
 */
data class InstallPart(
    val sessionName: String,
    val size: Long,
    val file: File? = null,
    val zip: File? = null,
    val entry: String? = null,
) {
    /** Поток байтов APK; закрывает вызывающий, вместе с потоком закрывается и архив. */
    @Throws(IOException::class)
    fun openStream(): InputStream {
        // A plain file takes precedence; zip and entry are consulted only when file is null.
        file?.let { return FileInputStream(it) }
        // error throws IllegalStateException, not IOException, when a source is missing.
        val archiveFile = zip ?: error("Нет источника APK")
        val entryName = entry ?: error("Нет entry APK")
        // Each call opens its own ZipFile, so several streams can be open at once.
        val archive = ZipFile(archiveFile)
        val zipEntry = archive.getEntry(entryName) ?: run {
            archive.close()
            error("В архиве нет $entryName")
        }
        // If the entry cannot be opened, the archive is closed before the exception propagates.
        val input = try { archive.getInputStream(zipEntry) } catch (e: IOException) { archive.close(); throw e }
        return object : FilterInputStream(input) {
            /**
             * The archive is closed even if closing the entry stream throws.
             */
            override fun close() {
                try {
                    super.close()
                } finally {
                    archive.close()
                }
            }
        }
    }
}
