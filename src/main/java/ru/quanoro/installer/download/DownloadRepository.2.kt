package ru.quanoro.installer.download

import java.io.File
import java.io.FileInputStream
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.zip.ZipFile

import okhttp3.Response

/** Parses a Content-Disposition header into a safe file name; null if absent/unusable. */
internal fun parseContentDisposition(header: String?): String? {
    if (header.isNullOrBlank()) return null
    // RFC 5987 extended value wins when present: filename*=UTF-8''escaped
    Regex("filename\\*=(?:UTF-8''|utf-8'')([^;]+)", RegexOption.IGNORE_CASE)
        .find(header)?.groupValues?.get(1)?.trim()?.trim()?.let { raw ->
            val decoded = runCatching { URLDecoder.decode(raw, "UTF-8") }.getOrDefault(raw)
            if (decoded.isNotBlank()) return DownloadRepository.safeFileName(decoded)
        }
    Regex("filename\\s*=\\s*\"([^\"]+)\"|filename\\s*=\\s*([^;]+)", RegexOption.IGNORE_CASE)
        .find(header)
        ?.groupValues?.drop(1)?.firstOrNull { it.isNotBlank() }?.trim()
        ?.let { return DownloadRepository.safeFileName(it) }
    return null
}

/** Total object size in bytes from a Content-Range/Content-Length header, or -1 unknown. */
internal fun totalSize(response: Response, already: Long): Long {
    val cr = response.header("Content-Range")
    if (!cr.isNullOrBlank()) {
        cr.substringAfter('/', "").toLongOrNull()?.takeIf { it > 0 }?.let { return it }
    }
    val body = response.body?.contentLength() ?: -1L
    return when {
        response.code == 206 && body > 0 -> already + body
        body > 0 -> body
        else -> -1L
    }
}

/** An APK is a zip; require a recognisable central-directory end before trusting it. */
internal fun zipLooksComplete(file: File): Boolean {
    if (!file.exists() || file.length() < 22) return false
    return try {
        ZipFile(file).use { zf ->
            var n = 0
            val e = zf.entries(); while (e.hasMoreElements()) { e.nextElement(); n++ }
            n > 0
        }
    } catch (ex: Exception) {
        false
    }
}

internal fun readMeta(file: File): Map<String, String> = runCatching {
    if (!file.exists()) emptyMap() else file.readLines()
        .mapNotNull { line ->
            val k = line.substringBefore('=', "").trim()
            if (k.isBlank()) null else k to line.substringAfter('=', "").trim()
        }.toMap()
}.getOrDefault(emptyMap())

internal fun writeMeta(
    file: File,
    url: String,
    etag: String?,
    total: Long,
    sha256: String?,
) {
    val sb = StringBuilder()
    sb.append("url=").append(url).append('\n')
    if (!etag.isNullOrBlank()) sb.append("etag=").append(etag).append('\n')
    if (total > 0) sb.append("total=").append(total).append('\n')
    if (!sha256.isNullOrBlank()) sb.append("sha256=").append(sha256).append('\n')
    file.writeText(sb.toString())
}

/** Streams the whole file into [digest]; does nothing for a missing or empty file. */
internal fun feedSha(digest: MessageDigest, file: File) {
    if (!file.exists() || file.length() < 1) return
    FileInputStream(file).use { input ->
        val buf = ByteArray(64 * 1024)
        while (true) {
            val n = input.read(buf)
            if (n <= 0) break
            digest.update(buf, 0, n)
        }
    }
}

internal fun hexSha(digest: MessageDigest): String =
    digest.digest().joinToString("") { "".format(it) }

private fun sha256Of(file: File): String {
    val md = MessageDigest.getInstance("SHA-256")
    feedSha(md, file)
    return hexSha(md)
}

/**
 * Verifies a download against the catalog SHA-256 (skipped when [expected] is null).
 * On a mismatch the file and its ".meta" resume state are deleted and an
 * IllegalStateException is thrown.
 */
internal fun assertSha(file: File, expected: String?, computed: String? = null) {
    expected ?: return
    val actual = computed ?: sha256Of(file)
    if (actual != expected) {
        file.delete()
        File(file.path + ".meta").delete()
        error("SHA-256 не совпал с каталогом QUANORO")
    }
}
