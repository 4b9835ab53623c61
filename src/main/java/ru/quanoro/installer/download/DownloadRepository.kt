package ru.quanoro.installer.download

import android.app.Application
import android.net.Uri
import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import ru.quanoro.installer.analyze.SplitPackages
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile
import kotlin.collections.ArrayDeque

class DownloadRepository(private val app: Application) {
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS).readTimeout(0, TimeUnit.SECONDS)
        .writeTimeout(0, TimeUnit.SECONDS)
        .followRedirects(true).followSslRedirects(true).build()
    private val api = QuanoroApi(http)

    private val folder = File(app.filesDir, "apks").apply { mkdirs() }
    private val _state = MutableStateFlow(DownloadState())
    val state: StateFlow<DownloadState> = _state

    /**
     * SupervisorJob keeps one failed task from cancelling the scope for later tasks.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var worker: Job? = null
    @Volatile private var pauseRequested = false
    @Volatile private var cancelRequested = false
    private var current: DownloadTask? = null
    private var currentCall: Call? = null          // active network call — pause() cancels it to cut the transfer
    private val lock = Any()
    private val pending = ArrayDeque<DownloadTask>()
    private val notifier = DownloadNotifier(app)

    fun enqueue(apkId: String, url: String, sha256: String = "") {
        val task = DownloadTask(apkId, url, sha256, nameFromUrl(url) ?: "download.apk")
        synchronized(lock) {
            // A new task starts immediately whenever no worker is active and nothing is paused,
            // including after an error; otherwise it is queued unless its URL is already current or queued.
            if (worker?.isActive != true && !_state.value.paused) startTask(task)
            else if (current?.url != url && pending.none { it.url == url }) {
                pending.add(task)
                publishQueue()
            }
        }
    }

    /** Pause the active transfer. The partial is kept on disk so it can be resumed. */
    fun pause() {
        // Nothing to pause unless a transfer is running.
        if (!_state.value.running) return
        pauseRequested = true
        // The worker notices the flag in throwIfSignalled and stops with PauseSignal.
        currentCall?.cancel()     // breaks out of the byte loop immediately (PauseSignal)
    }

    /** Resume the paused (or errored) transfer of the current task. */
    fun resume() {
        val task = current ?: return
        if (_state.value.paused || _state.value.error != null) startTask(task)
    }

    /** Cancel the current transfer; the partial download is discarded. */
    fun cancelCurrent() {
        cancelRequested = true
        pauseRequested = false
        currentCall?.cancel()
        // Nothing in flight to unwind → clean up immediately.
        if (_state.value.paused || (!_state.value.running && _state.value.error != null)) {
            dropPart(_state.value.title)
            startNext()
        }
    }

    fun removeQueued(url: String) = synchronized(lock) {
        pending.removeAll { it.url == url }
        publishQueue()
    }

    private fun startTask(task: DownloadTask) {
        current = task
        pauseRequested = false
        cancelRequested = false
        notifier.ensureService()
        worker = scope.launch { runTask(task) }
    }

    private suspend fun runTask(task: DownloadTask) {
        try {
            downloadOne(task)
        } catch (_: PauseSignal) {
            // Paused: keep .part + meta on disk, keep the state showing the partial progress.
            _state.value = _state.value.copy(running = false, paused = true, error = null, file = null,
                resumable = true, queue = queued())
            return
        } catch (_: CancelSignal) {
            // The title may still be blank if the signal came before downloadOne published it.
            dropPart(_state.value.title.ifBlank { task.title })
            startNext()
            return
        } catch (e: Exception) {
            val title = _state.value.title.ifBlank { task.title }
            val part = partOf(title)
            // Retry is offered only when some bytes survived to resume from.
            val hasResume = part.exists() && part.length() > 0
            // The state is rebuilt whole, so running and paused are both false here.
            _state.value = DownloadState(
                title = title, apkId = task.apkId.toIntOrNull(), url = task.url,
                received = part.length(), total = _state.value.total,
                error = e.message ?: "Не удалось скачать файл", resumable = hasResume, queue = queued()
            )
            return
        }
        startNext()
    }

    private fun startNext() = synchronized(lock) {
        val next = pending.removeFirstOrNull()
        if (next != null) startTask(next) else {
            current = null; worker = null
            _state.value = _state.value.copy(running = false, paused = false, queue = emptyList())
        }
    }

    private fun publishQueue() { _state.value = _state.value.copy(queue = queued()) }
    private fun queued(): List<DownloadTask> = synchronized(lock) { pending.toList() }

    private suspend fun downloadOne(task: DownloadTask) = withContext(Dispatchers.IO) {
        // Resume: a partial file + sidecar for exactly this URL lets us pick up where we stopped
        // and keep the original file name even if the in-progress request omits Content-Disposition.
        var fileName = findPart(task.url)?.name?.removeSuffix(".part") ?: nameFromUrl(task.url) ?: "download.apk"
        val sidecar = sidecarOf(fileName)
        val persisted = readMeta(sidecar)
        var etag = persisted["etag"]
        var total = persisted["total"]?.toLongOrNull() ?: -1L
        // Expected digest: queue task → sidecar → API. No digest from all of these = unverified download.
        var expectedSha = QuanoroApi.normalizeSha(task.sha256) ?: QuanoroApi.normalizeSha(persisted["sha256"])
        // Falls back to the number after "/download/", e.g. ".../download/123?x=1" gives 123.
        val catalogApkId = task.apkId.toIntOrNull() ?: task.url.substringAfterLast("/download/").substringBefore("?").toIntOrNull()
        // An API failure is swallowed, leaving the download unverified rather than failed.
        if (expectedSha == null && catalogApkId != null) expectedSha = runCatching { api.sha256ById(catalogApkId) }.getOrNull()
        writeMeta(sidecar, task.url, etag, total, expectedSha)
        _state.value = DownloadState(running = true, title = fileName, url = task.url, apkId = catalogApkId,
            received = partOf(fileName).length(), total = total, queue = queued())

        // Eight attempts; failures sleep 1 s, 2 s … 7 s in turn (28 s in all), and the eighth
        // failure is rethrown.
        repeat(8) { attempt ->
          throwIfSignalled()
          val part = partOf(fileName)
          val done = part.length()

          // If the partial already covers the whole file, verify instead of reopening the stream.
          if (total > 0 && done >= total) {
            if (zipLooksComplete(part)) {
              assertSha(part, expectedSha)
              finish(fileName, task.url, expectedSha != null, catalogApkId); return@withContext
            }
          }

          val builder = Request.Builder().url(task.url)
            .header("User-Agent", QuanoroApi.USER_AGENT)
            .header("Accept-Encoding", "identity")
          if (done > 0) {
            // If-Range with the stored ETag makes a server whose file changed reply 200 with the
            // full body instead of a mismatched 206.
            builder.header("Range", "bytes=$done-")
            etag?.takeIf { it.isNotBlank() }?.let { builder.header("If-Range", it) }
          }

          try {
            // Hold the call so pause()/cancelCurrent() can cancel it and abort the read mid-stream.
            currentCall = http.newCall(builder.build())
            currentCall!!.execute().use { response ->
              throwIfSignalled()   // cancelled while the response headers were in flight
              // 416 means the Range start is past the end: either the partial is already whole, or
              // it is unusable and is wiped so the retry starts from zero.
              if (response.code == 416) {
                if (!zipLooksComplete(part)) { part.delete(); sidecarOf(fileName).delete(); throw IOException("Сервер отверг докачку, начинаем заново") }
                assertSha(part, expectedSha); finish(fileName, task.url, expectedSha != null, catalogApkId); return@withContext
              }
              if (response.code != 200 && response.code != 206) {
                val msg = "Сервер ответил ${response.code}"
                // A 4xx becomes IllegalStateException, which escapes the IOException catch below,
                // so it fails at once without retries; 5xx and other codes stay IOException and
                // are retried.
                if (response.code in 400..499) throw IllegalStateException(msg) else throw IOException(msg)
              }
              // A fresh (200) response adopts the server-provided name for the live .part and sidecar.
              val resolved = resolveName(response, task.url, fileName)
              // Only a 200 renames; a 206 continues the existing .part under its current name.
              if (response.code == 200 && resolved != fileName) { relocate(fileName, resolved); fileName = resolved }

              // Append only when serving a 206; otherwise the server started the file over (200).
              val append = response.code == 206
              // Re-resolved because relocate may have changed fileName.
              val part = partOf(fileName)                       // *.part of the (possibly updated) name
              if (!append && part.exists()) part.delete()        // a 200 ignores Range; start the .part over
              etag = response.header("ETag") ?: etag
              total = totalSize(response, if (append) part.length() else 0L)
              writeMeta(sidecarOf(fileName), task.url, etag, total, expectedSha)

              val digest = MessageDigest.getInstance("SHA-256")
              // The digest must cover the whole file, so bytes already on disk are hashed before
              // new ones arrive.
              if (append) feedSha(digest, part)                  // hash the kept prefix once, then stream

              val body = response.body ?: throw IOException("Пустой ответ")
              var readLeft = if (append) part.length() else 0L
              var deltaBytes = 0L
              var deltaAt = SystemClock.elapsedRealtime()
              // Append when serving a 206; start the .part fresh when the server started over (200).
              FileOutputStream(part, append).use { out ->
                body.byteStream().use { input ->
                  _state.value = _state.value.copy(running = true, paused = false, title = fileName, url = task.url,
                    apkId = catalogApkId, received = readLeft, total = total, error = null, queue = queued())
                  val buffer = ByteArray(64 * 1024)
                  while (true) {
                    throwIfSignalled()   // a pause/cancel landed while reading → unwind now
                    val read = input.read(buffer); if (read <= 0) break
                    out.write(buffer, 0, read)
                    digest.update(buffer, 0, read)
                    readLeft += read; deltaBytes += read
                    val now = SystemClock.elapsedRealtime()
                    val dtMs = now - deltaAt
                    // Rolling bytes/sec over ≥ 400 ms windows — steady, no per-buffer jitter.
                    val speed = if (dtMs < 400) _state.value.bytesPerSecond else deltaBytes * 1000 / dtMs
                    if (dtMs >= 400) {
                      deltaBytes = 0L; deltaAt = now
                    }
                    _state.value = _state.value.copy(received = readLeft, total = total, bytesPerSecond = speed)
                  }
                }
              }
              val len = part.length()
              // A short body when a total was known is a broken connection → resume, not a corrupt file.
              if (total > 0 && len < total) throw IOException("Скачивание прервалось")
              if (!zipLooksComplete(part)) {
                // Full length but a broken ZIP: corrupt at rest → delete so the next attempt is clean.
                if (total > 0 && len >= total) { part.delete(); sidecarOf(fileName).delete(); throw IllegalStateException("Файл скачан, но архив битый. Скачайте заново.") }
                throw IOException("Файл обрезан, архив ещё не целый")   // network-ish; retry resumes intact bytes
              }
              assertSha(part, expectedSha, hexSha(digest)); finish(fileName, task.url, expectedSha != null, catalogApkId); return@withContext
            }
          } catch (e: IOException) {
            // Signals caught here are rethrown before any retry or backoff.
            if (e is PauseSignal || e is CancelSignal) throw e   // deliberate stop — never retried
            // A cancelled call surfaces as a plain IOException; this turns it into the
            // Pause/Cancel signal instead of a retry.
            throwIfSignalled()             // call was cancelled underneath us → surface as Pause/Cancel
            val keep = partOf(fileName).length()
            _state.value = _state.value.copy(running = true, title = fileName, received = keep, total = total, resumable = true)
            if (attempt == 7) throw e
            delay((attempt + 1) * 1000L)
          } finally {
            currentCall = null
          }
          }
    }

    @Throws(CancelSignal::class, PauseSignal::class)
    private fun throwIfSignalled() {
        // Cancel is checked first, so it wins when both flags are set.
        if (cancelRequested) throw CancelSignal()
        if (pauseRequested) throw PauseSignal()
    }

    @Throws(IOException::class)
    private fun finish(name: String, url: String, sha256Verified: Boolean, catalogId: Int?) {
        val part = partOf(name); val done = targetOf(name)
        // An existing finished file of the same name is replaced.
        if (done.exists() && done.absolutePath != part.absolutePath) done.delete()
        // If the rename fails, the .part is copied over the target and then removed.
        if (!part.renameTo(done)) { part.copyTo(done, true); part.delete() }
        sidecarOf(name).delete()
        // Publish the name the finished file carries.
        _state.value = DownloadState(received = done.length(), total = done.length(), url = url, title = done.name, apkId = catalogId, file = done, sha256Verified = sha256Verified, queue = queued())
    }

    fun localApks(): List<File> = folder.listFiles()
        ?.filter { it.isFile && SplitPackages.isPackageFile(it.name) }
        ?.sortedByDescending { it.lastModified() }
        .orEmpty()

    /** Drop a partial/zero shell for a cancelled download so nothing stale remains. */
    private fun dropPart(name: String) {
        if (name.isBlank()) return
        partOf(name).delete()
        sidecarOf(name).delete()
        // Only an empty target shell is removed; a finished file with content stays.
        val done = targetOf(name); if (done.exists() && done.length() == 0L) done.delete()
    }

    fun clearLocal() {
        // Any running worker then stops with CancelSignal; the queue is already empty, so nothing
        // follows.
        cancelRequested = true
        currentCall?.cancel()
        synchronized(lock) { pending.clear() }
        folder.listFiles()?.forEach { runCatching { it.delete() } }
        current = null
        _state.value = DownloadState()
    }

    /** Copies a stream into managed storage under a sanitized name. */
    @Throws(IOException::class)
    fun copyToLocal(name: String, input: InputStream): File {
        val out = File(folder, safeFileName(name))
        out.outputStream().use { input.copyTo(it) }
        return out
    }

    fun deleteLocal(file: File) { runCatching { file.delete() }; runCatching { File(file.path + ".part").delete() }; runCatching { File(file.path + ".part.meta").delete() } }

    companion object {
        /** Reduce any server-supplied name to a single safe path segment (no traversal). */
        fun safeFileName(raw: String): String {
            // Decoding first means encoded separators such as %2F are stripped by the segment cut
            // below.
            val disk = runCatching { URLDecoder.decode(raw, "UTF-8") }.getOrDefault(raw)
            val base = disk.substringAfterLast('/').substringAfterLast('\\').replace('\u0000', '_')
            // Leading and trailing dots are trimmed, so "." or ".." cannot survive; length is
            // capped at 180.
            val cleaned = base.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim().trim('.').take(180)
            if (cleaned.isBlank()) return "download.apk"
            val lower = cleaned.lowercase(); val ok = listOf(".apk", ".apks", ".xapk", ".apkm").any { lower.endsWith(it) }
            // Any existing extension is kept; only an extensionless name gets ".apk", e.g. "app"
            // becomes "app.apk".
            return if (ok) cleaned else if ((if (cleaned.contains('.')) cleaned.substringAfterLast('.') else "").isNotEmpty()) cleaned else "$cleaned.apk"
        }

        fun nameFromUrl(url: String): String? {
            val withoutQuery = url.substringBefore('?').substringBefore('#')
            val raw = runCatching { Uri.decode(withoutQuery.substringAfterLast('/')) }.getOrNull() ?: ""
            // Names of four characters or fewer are rejected.
            return raw.takeIf { SplitPackages.isPackageFile(it) && it.length > 4 }?.let(::safeFileName)
        }
    }

    private fun partOf(name: String) = File(folder, "$name.part")
    private fun sidecarOf(name: String) = File(folder, "$name.part.meta")
    private fun targetOf(name: String) = File(folder, name)

    /**
     * The first sidecar whose stored url equals this URL wins.
     */
    private fun findPart(url: String): File? = folder.listFiles()
        ?.firstOrNull { it.name.endsWith(".part.meta") && readMeta(it)["url"] == url }
        ?.let { File(folder, it.name.removeSuffix(".meta")) }

    /** Rename the in-progress .part and sidecar when the server reveals the real name. */
    private fun relocate(fromName: String, toName: String) {
        if (fromName == toName) return
        val (oldPart, newPart) = partOf(fromName) to partOf(toName)
        // An existing file at the new name is replaced.
        if (oldPart.exists()) { if (newPart.exists()) newPart.delete(); oldPart.renameTo(newPart) }
        val (oldMeta, newMeta) = sidecarOf(fromName) to sidecarOf(toName)
        if (oldMeta.exists()) { if (newMeta.exists()) newMeta.delete(); oldMeta.renameTo(newMeta) }
    }

    /** Name from Content-Disposition, else the final URL, else the original URL, else the current name. */
    private fun resolveName(response: Response, originalUrl: String, current: String): String =
        parseContentDisposition(response.header("Content-Disposition"))
            ?: nameFromUrl(response.request.url.toString())
            ?: nameFromUrl(originalUrl)
            ?: current

    @Throws(IOException::class, JSONException::class)
    fun installerConfig(versionCode: Int) = api.installerConfig(versionCode)

    @Throws(IOException::class, JSONException::class)
    fun sendReport(payload: JSONObject) = api.sendReport(payload)

    /** File for the current state, if it exists OR can be reconstructed from .part. */
    fun fileOnDevice(): File? {
        // Falls back to the finished target, then to the .part, which may still be incomplete.
        _state.value.file?.takeIf { it.exists() && it.isFile }?.let { return it }
        val n = _state.value.title.trim(); if (n.isEmpty()) return null
        targetOf(n).takeIf { it.exists() && it.isFile }?.let { return it }
        partOf(n).takeIf { it.exists() && it.isFile }?.let { return it }
        return null
    }
}

/** Parses a Content-Disposition header into a safe file name; null if absent/unusable. */
internal fun parseContentDisposition(header: String?): String? {
    if (header.isNullOrBlank()) return null
    // RFC 5987 extended value wins when present: filename*=UTF-8''escaped
    Regex("filename\\*=(?:UTF-8''|utf-8'')([^;]+)", RegexOption.IGNORE_CASE)
        .find(header)?.groupValues?.get(1)?.trim()?.let { raw ->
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
    digest.digest().joinToString("") { "%02x".format(it) }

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
