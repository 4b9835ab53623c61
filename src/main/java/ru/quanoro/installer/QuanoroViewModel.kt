/*
 * Holds the screen state for fetching, checking and installing APK files, and exposes it as state
 * flows. Downloads run through app.downloads. A collector on their state resets the screen when a
 * download starts, and hands a finished file to inspectAsync, which runs ApkAnalyzer on the IO
 * dispatcher and publishes the report. install() checks the unknown-sources permission and free
 * space, then passes the report to app.installer, and outcomes come back later through InstallBus.
 * Starting or abandoning a check bumps inspectGeneration, so a slow analysis that finishes late
 * can never overwrite a newer report.
 */
package ru.quanoro.installer

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import ru.quanoro.installer.analyze.ApkAnalyzer
import ru.quanoro.installer.analyze.DeviceInfo
import ru.quanoro.installer.analyze.DeviceProbe
import ru.quanoro.installer.analyze.Issue
import ru.quanoro.installer.download.DownloadErrors
import ru.quanoro.installer.download.DownloadState
import ru.quanoro.installer.install.InstallBus
import ru.quanoro.installer.install.InstallOutcome

class QuanoroViewModel(application: Application) : AndroidViewModel(application) {
    private val app: QuanoroApp get() = getApplication()

    /**
     * The initial state is built on the constructing thread, so the local file list is available
     * before any coroutine runs.
     */
    private val _ui = MutableStateFlow(AppUiState(localApks = app.downloads.localApks()))
    val ui: StateFlow<AppUiState> = _ui

    val download: StateFlow<DownloadState> = app.downloads.state

    /**
     * A first snapshot is taken at once with false so the flow always has a value; init replaces
     * it on IO with the snapshot taken with true.
     */
    private val _device = MutableStateFlow(DeviceProbe.snapshot(app, false))
    val device: StateFlow<DeviceInfo> = _device

    /**
     * inspectJob is the most recent analysis; inspectGeneration counts starts and invalidations,
     * and an analysis publishes only while the counter still equals the value it captured.
     */
    private var inspectJob: Job? = null
    private var inspectGeneration = 0

    init {
        viewModelScope.launch(Dispatchers.IO) {
            _device.value = DeviceProbe.snapshot(app, true)
        }

        // Следим за загрузками: по завершении файла — автоматический анализ.
        viewModelScope.launch {
            // Holds the previous emission's running flag, so the reset below fires only on the
            // change from not running to running, not on every progress update.
            var wasRunning = false
            // Stops the same finished file from being analysed again when the state flow re-emits;
            // it is cleared when a new download starts, so a re-downloaded identical file is
            // checked again.
            var lastSuccessFingerprint: String? = null
            download.collect { d ->
                if (d.running && !wasRunning) {
                    lastSuccessFingerprint = null
                    // Any analysis still running for the previous file is cancelled and its result
                    // discarded before the screen is reset.
                    invalidateInspect()
                    _ui.update {
                        it.copy(
                            tab = 2,
                            report = null,
                            busy = false,
                            install = null,
                            reportSent = false,
                            failureMessage = null,
                            needsFailureGuide = false,
                            installCongrats = false
                        )
                    }
                }
                wasRunning = d.running
                val f = d.file
                // Counts as success only when a file exists and the download is neither running,
                // paused nor failed.
                val succeededNow = f != null && !d.running && !d.paused && d.error == null
                val queueDrained = d.queue.isEmpty()
                // While other items are still queued, nothing is analysed, so only the last
                // download of a batch opens a report.
                if (succeededNow && queueDrained) {
                    // The fingerprint is "path:size:mtime"; a change in any of the three counts as
                    // a new file.
                    val fp = "${f.absolutePath}:${f.length()}:${f.lastModified()}"
                    if (fp != lastSuccessFingerprint) {
                        lastSuccessFingerprint = fp
                        inspectAsync(f, d.sha256Verified, openedAfterDownload = true)
                    }
                } else if (f != null) {
                    // A file exists but the download is unfinished or failed, so only the file
                    // list is refreshed.
                    _ui.update { it.copy(localApks = app.downloads.localApks()) }
                }
                // A download error, once the download has stopped, drops any report or install
                // outcome and raises the failure guide.
                if (d.error != null && !d.running) {
                    _ui.update {
                        it.copy(
                            report = null,
                            install = null,
                            reportSent = false,
                            failureMessage = null,
                            needsFailureGuide = true,
                            installCongrats = false
                        )
                    }
                }
            }
        }

        viewModelScope.launch {
            InstallBus.results.collect { out ->
                val isSelf = out.ok && _ui.value.report?.packageName == BuildConfig.APPLICATION_ID
                _ui.update {
                    it.copy(
                        install = out,
                        reportSent = if (out.ok) it.reportSent else false,
                        failureMessage = null,
                        installing = false,
                        waitingForInstaller = false,
                        needsFailureGuide = !out.ok,
                        installCongrats = out.ok && !isSelf
                    )
                }
                refreshDevice()
            }
        }

        viewModelScope.launch(Dispatchers.IO) {
            // Any error from the config request is swallowed, and with no config or no update
            // policy the update field stays unchanged.
            val config = runCatching { app.downloads.installerConfig(BuildConfig.VERSION_CODE) }.getOrNull()
            config?.update?.let { policy ->
                _ui.update { it.copy(update = policy) }
            }
        }
    }

    fun selectTab(tab: Int) {
        _ui.update { it.copy(tab = tab) }
        // Switching to tab 3 also takes a fresh device snapshot.
        if (tab == 3) refreshDevice()
    }

    fun refreshFiles() {
        _ui.update { it.copy(localApks = app.downloads.localApks()) }
    }

    fun refreshDevice() {
        viewModelScope.launch(Dispatchers.IO) {
            _device.value = DeviceProbe.snapshot(app, true)
        }
    }

    fun clearFiles() {
        // busy is set while a file is being copied or analysed; clearing files then is refused.
        if (_ui.value.busy) return
        app.downloads.clearLocal()
        // The report and outcome are dropped because the files they refer to are gone.
        _ui.update { it.copy(report = null, install = null, localApks = emptyList()) }
        refreshDevice()
    }

    // ---- Очередь ----

    fun downloadFromSite(id: String, url: String, sha256: String = "") {
        // Ignored while an install is in progress. Otherwise it performs the same reset the
        // download collector does, so the screen is clean before the first state emission.
        if (_ui.value.installing) return
        invalidateInspect()
        _ui.update {
            it.copy(
                tab = 2,
                report = null,
                busy = false,
                install = null,
                reportSent = false,
                failureMessage = null,
                needsFailureGuide = false,
                installCongrats = false
            )
        }
        app.downloads.enqueue(id, url, sha256)
    }

    fun pauseDownload() = app.downloads.pause()
    fun resumeDownload() = app.downloads.resume()
    fun cancelDownload() = app.downloads.cancelCurrent()
    fun removeQueued(url: String) = app.downloads.removeQueued(url)

    fun startRequiredUpdate() {
        val policy = _ui.value.update ?: return
        // updatingSelf makes inspectAsync start install() on its own once this download has been
        // checked without problems.
        _ui.update { it.copy(tab = 2, updatingSelf = true) }
        app.downloads.enqueue(policy.apkId, policy.url, policy.sha256)
    }

    // ---- Входящие intent'ы ----

    /** Входящая ссылка или файл: http(s) — в загрузку, иначе — как выбранный файл. */
    fun openIncoming(uri: Uri) {
        // The scheme is compared in lower case; a URI with no scheme goes to openPicked.
        val scheme = uri.scheme?.lowercase()
        if (scheme == "http" || scheme == "https") {
            val url = uri.toString()
            // The id comes from a "/download/<digits>" path segment and is empty when there is
            // none; no checksum is passed.
            val id = idFromUrl(url)
            downloadFromSite(id, url)
        } else {
            openPicked(uri)
        }
    }

    /** Файл, выбранный пользователем: копируется локально и проверяется. */
    fun openPicked(uri: Uri) {
        // The previous check is invalidated and busy is set at once, so the screen shows progress
        // while the copy runs on IO.
        if (_ui.value.installing) return
        invalidateInspect()
        _ui.update { it.copy(tab = 2, busy = true, report = null, install = null, reportSent = false) }
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Taking a persistable read grant is best-effort; any failure is ignored and the
                // copy goes ahead.
                runCatching {
                    app.contentResolver.takePersistableUriPermission(
                        uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                }
                // The display name falls back to "picked.apk" when the query returns no cursor,
                // the column is absent or the cursor is empty.
                val name = app.contentResolver.query(uri, null, null, null, null)?.use { c ->
                    val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (c.moveToFirst() && idx >= 0) c.getString(idx) else "picked.apk"
                } ?: "picked.apk"
                val input = app.contentResolver.openInputStream(uri)
                    ?: throw IllegalStateException("Не удалось прочитать файл")
                // use closes the input stream after copying; a null copy result only clears busy
                // and shows no report.
                val copy = input.use { app.downloads.copyToLocal(name, it) }
                if (copy == null) {
                    _ui.update { it.copy(busy = false) }
                    return@launch
                }
                // inspectAsync sets busy again and clears it when the analysis finishes.
                withContext(Dispatchers.Main) { inspectAsync(copy) }
            } catch (e: Exception) {
                // Any failure while reading or copying only clears busy; no report or error is
                // shown.
                _ui.update { it.copy(busy = false) }
            }
        }
    }

    fun openLocal(file: File) {
        if (_ui.value.installing) return
        // Unlike openPicked, this does not check busy; inspectAsync cancels whatever analysis is
        // running.
        inspectAsync(file)
    }

    // ---- Установка ----

    fun install() {
        val rep = _ui.value.report ?: return
        // Installing needs an installable report, no install in progress and no analysis running.
        if (!rep.canInstall || _ui.value.installing || _ui.value.busy) return
        val installer = app.installer

        // When the unknown-sources permission is needed, only its settings screen is opened; the
        // user has to press install again afterwards.
        if (installer.needsUnknownSources(app)) {
            installer.unknownSourcesIntent(app)?.let {
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                app.startActivity(it)
            }
            return
        }

        val need = DeviceProbe.neededForInstall(rep.installSize)
        val free = DeviceProbe.freeBytes()
        // A free-space reading below 1 skips the check. For example, with 200 MB needed and 150 MB
        // free, a failed "Мало места" outcome is shown and nothing is installed.
        if (free >= 1L && free < need) {
            _ui.update {
                it.copy(
                    install = InstallOutcome(
                        false,
                        "Мало места",
                        "Нужно около ${DeviceProbe.formatBytes(need)}, свободно ${DeviceProbe.formatBytes(free)}.",
                        "Освободите память и нажмите установить ещё раз."
                    ),
                    needsFailureGuide = true
                )
            }
            return
        }

        // The old outcome and dialogs are cleared and installing is set before the IO work starts,
        // so a second tap is ignored by the guard above.
        _ui.update {
            it.copy(
                install = null,
                installing = true,
                waitingForInstaller = false,
                needsFailureGuide = false,
                installCongrats = false
            )
        }
        viewModelScope.launch(Dispatchers.IO) {
            try {
                installer.install(app, rep)
                // With the system sheet, the busy flags are dropped at once. Otherwise both stay
                // set until the InstallBus collector receives an outcome and clears them.
                if (installer.usesSystemSheet) {
                    _ui.update { it.copy(installing = false, waitingForInstaller = false) }
                } else {
                    _ui.update { it.copy(installing = true, waitingForInstaller = true) }
                }
            } catch (e: Exception) {
                // The full text falls back to toString when the exception has no message.
                val full = e.message ?: e.toString()
                _ui.update {
                    it.copy(
                        install = InstallOutcome(
                            false,
                            "Файл не установился",
                            full,
                            e.message,
                            true
                        ),
                        installing = false,
                        waitingForInstaller = false,
                        reportSent = false,
                        failureMessage = null,
                        needsFailureGuide = true
                    )
                }
            }
        }
    }

    /** Закрыть окно провала установки. */
    fun dismissInstallReport() {
        _ui.update { it.copy(needsFailureGuide = false) }
    }

    /** Закрыть окно успешной установки. */
    fun dismissInstallDone() {
        _ui.update { it.copy(installCongrats = false) }
    }

    /** Открыть установленное приложение. */
    fun playInstalled() {
        // Without a non-blank package name, it only closes the success dialog.
        val pkg = _ui.value.report?.packageName?.takeIf { it.isNotBlank() }
            ?: run {
                dismissInstallDone()
                return
            }
        // getLaunchIntentForPackage returns null for a package without a launcher activity;
        // nothing is started then.
        val launch: Intent? = app.packageManager.getLaunchIntentForPackage(pkg)
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // A failure to start the app is ignored; the dialog closes either way.
            runCatching { app.startActivity(launch) }
        }
        dismissInstallDone()
    }

    fun canLaunchInstalled(): Boolean {
        val pkg = _ui.value.report?.packageName?.takeIf { it.isNotBlank() } ?: return false
        // Uses the same lookup as playInstalled, so it is true exactly when that method would
        // start something.
        return app.packageManager.getLaunchIntentForPackage(pkg) != null
    }

    fun deleteFile(file: File) {
        // Deleting is refused while a copy or analysis is running.
        if (_ui.value.busy) return
        app.downloads.deleteLocal(file)
        _ui.update { s ->
            s.copy(
                localApks = app.downloads.localApks(),
                report = s.report?.takeIf { it.file?.absolutePath != file.absolutePath }
            )
        }
        refreshDevice()
    }

    // ---- Отчёт об ошибке ----

    fun sendFailureReport() {
        // Blocks duplicate sends: while sending, after a successful send, and during an install.
        if (_ui.value.reportSending || _ui.value.reportSent || _ui.value.installing) return
        _ui.update { it.copy(reportSending = true, failureMessage = null) }
        viewModelScope.launch(Dispatchers.IO) {
            val payload = failurePayload() ?: run {
                _ui.update { it.copy(reportSending = false, failureMessage = "Нечего отправлять.") }
                return@launch
            }
            // An exception from sendReport counts as a failed send.
            val ok = runCatching { app.downloads.sendReport(payload) }.getOrElse { false }
            _ui.update {
                // A successful send also hides the failure guide; a failed one keeps reportSent
                // false so the user can retry.
                if (ok) it.copy(reportSending = false, reportSent = true, failureMessage = null, needsFailureGuide = false)
                else it.copy(reportSending = false, failureMessage = "Не отправилось. Проверьте сеть и нажмите ещё раз.")
            }
        }
    }

    /**
     * Chooses one stage in priority order: a failed install, then a download error, then a report
     * that cannot be installed. When none applies it returns null and nothing is sent.
     */
    private fun failurePayload(): JSONObject? {
        val state = _ui.value
        val dl = app.downloads.state.value
        val stage: String
        val shortMessage: String
        val fullMessage: String

        val install = state.install
        val report = state.report
        when {
            install != null && !install.ok -> {
                stage = "install"
                shortMessage = install.shortMessage
                fullMessage = buildString {
                    appendLine("Кратко: ${install.shortMessage}")
                    if (!install.hint.isNullOrBlank()) {
                        appendLine()
                        appendLine(install.hint)
                    }
                    appendLine()
                    appendLine("Полный отчёт Android:")
                    // An empty system text is replaced with a placeholder so the section is never
                    // blank.
                    append(install.full.ifBlank { "нет текста от системы" })
                }.trim()
            }
            dl.error != null -> {
                stage = "download"
                // DownloadErrors.explain supplies the short text and hint, and the raw error is
                // appended after them.
                val text = DownloadErrors.explain(dl.error)
                shortMessage = text.short
                fullMessage = buildString {
                    appendLine("Кратко: ${text.short}")
                    if (!text.hint.isNullOrBlank()) {
                        appendLine()
                        appendLine(text.hint)
                    }
                    appendLine()
                    appendLine("Система: ${dl.error}")
                }.trim()
            }
            report != null && !report.canInstall -> {
                stage = "check"
                shortMessage = report.headline.shortMessage
                fullMessage = buildString {
                    appendLine("Кратко: ${report.headline.shortMessage}")
                    appendLine()
                    appendLine(report.headline.detail)
                    // Issues with severity Ok are left out of the text, but the extras below still
                    // list every issue.
                    report.issues.filter { it.severity != Issue.Severity.Ok }.forEach { issue ->
                        appendLine()
                        appendLine(issue.shortMessage)
                        appendLine(issue.detail)
                    }
                }.trim()
            }
            else -> return null
        }

        // Prefers the report's file if it still exists as a regular file; otherwise it asks
        // downloads for the file on the device.
        val file = report?.file?.takeIf { it.exists() && it.isFile } ?: app.downloads.fileOnDevice()
        // Size comes from the file length, then the report size, then the received byte count, the
        // last only when it is positive.
        val actualBytes = file?.length() ?: report?.size ?: dl.received.takeIf { it > 0 }
        val sha256 = file?.let(::sha256Of)
        // The file section is added only when a size or hash is known; otherwise the plain message
        // is used.
        val enrichedFull = buildString {
            appendLine(fullMessage)
            appendLine()
            appendLine("Файл на устройстве:")
            if (file != null) appendLine("name=${file.name}")
            if (actualBytes != null) appendLine("bytes=$actualBytes")
            appendLine("sha256=${sha256 ?: "нет файла"}")
        }.trim().takeIf { actualBytes != null || !sha256.isNullOrBlank() } ?: fullMessage

        return JSONObject().apply {
            put("kind", stage)
            put("apk_id", dl.apkId ?: JSONObject.NULL)
            put("file_name", report?.fileName ?: dl.title)
            put("package_name", report?.packageName ?: JSONObject.NULL)
            // The short message is cut to 255 characters; the full message is not truncated.
            put("short_message", shortMessage.take(255))
            put("full_message", enrichedFull.ifBlank { shortMessage })
            put("installer_version_code", BuildConfig.VERSION_CODE)
            put("installer_version_name", BuildConfig.VERSION_NAME)
            put("android_release", Build.VERSION.RELEASE)
            put("android_sdk", Build.VERSION.SDK_INT)
            put("device_manufacturer", Build.MANUFACTURER)
            put("device_model", Build.MODEL)
            put("device_abis", Build.SUPPORTED_ABIS.joinToString())
            put("apk_abis", report?.abis?.joinToString() ?: JSONObject.NULL)
            put("apk_min_sdk", report?.minSdk ?: JSONObject.NULL)
            put(
                "sha256_status",
                when (report?.catalogSha256) {
                    true -> "matched"
                    false -> "missing"
                    null -> JSONObject.NULL
                }
            )
            // A blank URL is sent as JSON null instead of an empty string.
            put("url", dl.url.ifBlank { JSONObject.NULL })
            put("extras", JSONObject().apply {
                put("flavor", BuildConfig.FLAVOR)
                put("local_sha256", sha256?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
                put("local_bytes", actualBytes ?: JSONObject.NULL)
                put("local_name", file?.name ?: JSONObject.NULL)
                put("zip_ok", report?.zipOk ?: JSONObject.NULL)
                put("zip_error", report?.zipError ?: JSONObject.NULL)
                put("kind", report?.kind?.name ?: JSONObject.NULL)
                put("split_count", report?.splitCount ?: JSONObject.NULL)
                put("issues", JSONArray().also { arr ->
                    report?.issues?.forEach { issue ->
                        arr.put(JSONObject().apply {
                            put("severity", issue.severity.name)
                            put("short", issue.shortMessage)
                            put("detail", issue.detail)
                        })
                    }
                })
            })
        }
    }

    /**
     * Starts a new analysis and supersedes the previous one. sha256Verified is passed through to
     * ApkAnalyzer, and openedAfterDownload controls whether the old install outcome is cleared and
     * whether a self-update may auto-install.
     */
    private fun inspectAsync(file: File, sha256Verified: Boolean? = null, openedAfterDownload: Boolean = false) {
        inspectJob?.cancel()
        // The generation is captured before launching; invalidateInspect or a newer call makes
        // this job's result stale.
        val generation = ++inspectGeneration
        _ui.update {
            it.copy(
                tab = 2,
                busy = true,
                report = null,
                install = if (openedAfterDownload) null else it.install,
                localApks = app.downloads.localApks(),
                reportSent = false
            )
        }
        // The analysis runs on IO; the generation check and the update below run on the main
        // thread, where every invalidation happens.
        inspectJob = viewModelScope.launch {
            val report = try {
                withContext(Dispatchers.IO) { ApkAnalyzer.analyze(app, file, sha256Verified) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                ApkAnalyzer.failed(file, e.message ?: e.toString())
            }
            // A newer check or invalidation happened meanwhile, so this result is dropped without
            // touching the state.
            if (generation != inspectGeneration) return@launch
            _ui.update {
                it.copy(
                    report = report,
                    busy = false,
                    localApks = app.downloads.localApks(),
                    reportSent = false,
                    failureMessage = null,
                    needsFailureGuide = report.needsReport,
                    installCongrats = false
                )
            }
            refreshDevice()
            // A self-update installs automatically only when this check came from a download,
            // updatingSelf is set and the report needs no failure report. The flags are cleared
            // first so it happens only once, and install() still applies its own checks.
            if (
                openedAfterDownload &&
                _ui.value.updatingSelf &&
                !report.needsReport
            ) {
                _ui.update { it.copy(updatingSelf = false, update = null) }
                install()
            }
        }
    }

    /**
     * Bumping the generation makes any running analysis discard its result even if cancellation
     * arrives too late to stop it.
     */
    private fun invalidateInspect() {
        inspectGeneration++
        inspectJob?.cancel()
    }

    /**
     * Streams the file in 64 KiB chunks and returns the digest as lowercase hex; any I/O error
     * gives null.
     */
    private fun sha256Of(file: File): String? = runCatching {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                // read returns -1 at end of stream, which ends the loop.
                if (n <= 0) break
                digest.update(buf, 0, n)
            }
        }
        // Each of the 32 digest bytes becomes two hex digits, giving 64 characters.
        digest.digest().joinToString("") { "%02x".format(it) }
    }.getOrNull()

    companion object {
        // Returns the digits after "/download/", for example "42" from ".../download/42/app"; when
        // there is no match it returns an empty string.
        fun idFromUrl(url: String): String =
            Regex("""/download/(\d+)""").find(url)?.groupValues?.getOrNull(1) ?: ""
    }
}
