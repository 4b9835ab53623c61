/*
 * Gathers a description of the device for display: storage on the data partition, RAM, OS version
 * and patch level, ABIs, chipset, GPU, core count and screen. snapshot turns each into a
 * ready-made string and passes them in order to DeviceInfo. The storage helpers and formatBytes
 * are public, so free space can also be checked against neededForInstall. The GPU name needs a
 * throwaway EGL context, so it is probed only while the cache is empty, and the result, a "—"
 * fallback included, is reused by later snapshots. Failures in StatFs, /proc/cpuinfo or EGL become
 * 0 or "—" instead of exceptions.
 */
package ru.quanoro.installer.analyze

import android.app.ActivityManager
import android.content.Context
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.GLES20
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.view.WindowManager
import java.io.File
import java.util.Locale

/**
 * Сбор сведений об устройстве: свободное и общее место, патч безопасности, ABI, чипсет, GPU, ядра, RAM, экран.
 */
object DeviceProbe {

    /** Без [withGpu] GPU берётся только из кэша, а если его нет — показывается «…». */
    fun snapshot(context: Context, withGpu: Boolean = true): DeviceInfo {
        val dataDir = Environment.getDataDirectory()
        val freeBytes = freeBytes(dataDir)
        val totalBytes = totalBytes(dataDir)

        // ActivityManager.availMem — оценка доступной RAM.
        val memInfo = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memInfo)

        // With withGpu = false, no EGL work is done: a GPU name from an earlier snapshot is
        // reused, otherwise the placeholder is shown.
        val gpuInfo = if (withGpu) {
            cachedGpu ?: probeGpu().also { cachedGpu = it }
        } else {
            cachedGpu ?: "…"
        }

        // The device name trims MANUFACTURER and MODEL, drops empty ones and drops a
        // case-insensitive duplicate, so "abc" and "ABC" give "abc". If both are empty, it gives
        // "—".
        return DeviceInfo(
            listOf(Build.MANUFACTURER, Build.MODEL)
                .asSequence()
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .distinctBy { it.lowercase(Locale.ROOT) }
                .joinToString(" ")
                .ifBlank { "—" },
            "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
            Build.VERSION.SECURITY_PATCH.takeIf { it.isNotBlank() },
            AbiCompat.snapshot().label,
            Build.SUPPORTED_ABIS.joinToString(),
            cpuName(),
            gpuInfo,
            "${Runtime.getRuntime().availableProcessors()} ядер",
            "${formatBytes(memInfo.availMem)} свободно / ${formatBytes(memInfo.totalMem)}",
            formatBytes(freeBytes),
            formatBytes(totalBytes),
            freeBytes,
            screenLine(context),
        )
    }

    @Volatile
    private var cachedGpu: String? = null

    /** Свободные байты на разделе /data (или другом, если задан путь). */
    fun freeBytes(path: File = Environment.getDataDirectory()): Long =
        try {
            // availableBytes counts only blocks usable by the app. A bad path makes StatFs throw,
            // which is reported as 0 bytes, not as an error.
            StatFs(path.absolutePath).availableBytes
        } catch (_: Exception) {
            0L
        }

    /** Общий объём хранилища раздела. */
    fun totalBytes(path: File = Environment.getDataDirectory()): Long =
        try {
            StatFs(path.absolutePath).totalBytes
        } catch (_: Exception) {
            0L
        }

    /** Сколько свободного места нужно под установку/сессию: ×1.3 размер файла + запас. */
    fun neededForInstall(apkBytes: Long): Long =
        (apkBytes * 13) / 10 + 80L * 1024 * 1024

    private fun cpuName(): String {
        // SOC_MANUFACTURER and SOC_MODEL exist only from API 31. Values equal to Build.UNKNOWN are
        // skipped, and /proc/cpuinfo is read only when nothing is left.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val soc = listOf(Build.SOC_MANUFACTURER, Build.SOC_MODEL)
                .asSequence()
                .map { it.trim() }
                .filter { it.isNotEmpty() && it != Build.UNKNOWN }
                .distinctBy { it.lowercase(Locale.ROOT) }
                .joinToString(" ")
            if (soc.isNotBlank()) return soc
        }
        val cpuInfo = cpuinfo()
        val hardware = cpuInfo["Hardware"] ?: cpuInfo["hardware"]
        // A lower-case "processor" that is only a core index names no model.
        val model = cpuInfo["model name"] ?: cpuInfo["Processor"] ?: cpuInfo["processor"]?.takeIf { it.toIntOrNull() == null }
        // Hardware and model are joined with " · ", and an identical pair collapses to one value.
        // If both are missing, the build's HARDWARE and BOARD are used, then "—".
        val fromCpuinfo = listOfNotNull(hardware, model).distinct().joinToString(" · ")
        if (fromCpuinfo.isNotBlank()) return fromCpuinfo
        return listOf(Build.HARDWARE, Build.BOARD)
            .asSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() && it != Build.UNKNOWN }
            .distinctBy { it.lowercase(Locale.ROOT) }
            .joinToString(" ")
            .ifBlank { "—" }
    }

    private fun cpuinfo(): Map<String, String> =
        try {
            File("/proc/cpuinfo").readLines()
                .mapNotNull { line ->
                    val i = line.indexOf(':')
                    // A line with no ':' (i = -1) or one starting with ':' (i = 0) has no key and
                    // is skipped.
                    if (i <= 0) return@mapNotNull null
                    // Key and value are split at the first ':' only, so colons inside the value
                    // stay. toMap keeps the last value for a repeated key, so "processor" holds
                    // the last core's index.
                    line.substring(0, i).trim() to line.substring(i + 1).trim()
                }
                .toMap()
        } catch (_: Exception) {
            emptyMap()
        }

    /**
     * Только EGL + GLES2, без GLSurfaceView: временный контекст на pbuffer 1×1.
     * Результат кэшируется в [snapshot].
     */
    private fun probeGpu(): String =
        try {
            val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
            if (display == EGL14.EGL_NO_DISPLAY) {
                "—"
            } else {
                val version = IntArray(2)
                // eglInitialize writes the major version into version[0] and the minor into
                // version[1].
                if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
                    "—"
                } else {
                    val configAttributes = intArrayOf(
                        EGL14.EGL_RED_SIZE, 8,
                        EGL14.EGL_GREEN_SIZE, 8,
                        EGL14.EGL_BLUE_SIZE, 8,
                        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                        EGL14.EGL_NONE,
                    )
                    val configs = arrayOfNulls<EGLConfig>(1)
                    val num = IntArray(1)
                    // At most one matching config is requested. Its success flag is not read; an
                    // empty result shows up as a null configs[0].
                    EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, num, 0)
                    val config = configs[0]
                    if (config == null) {
                        "—"
                    } else {
                        val contextAttributes = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE)
                        val context = EGL14.eglCreateContext(
                            display, config, EGL14.EGL_NO_CONTEXT, contextAttributes, 0,
                        )
                        val surface = EGL14.eglCreatePbufferSurface(
                            display, config,
                            intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0,
                        )
                        // glGetString reads from the current context, so the pbuffer context must
                        // be bound first. Otherwise both strings would be null and the result "—".
                        EGL14.eglMakeCurrent(display, surface, surface, context)
                        val renderer = GLES20.glGetString(GLES20.GL_RENDERER)?.trim().orEmpty()
                        val vendor = GLES20.glGetString(GLES20.GL_VENDOR)?.trim().orEmpty()
                        // The context is unbound before the surface and context are destroyed and
                        // the display is terminated.
                        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
                        EGL14.eglDestroySurface(display, surface)
                        EGL14.eglDestroyContext(display, context)
                        EGL14.eglTerminate(display)
                        // Vendor comes first, then renderer. An empty string or an exact repeat is
                        // dropped.
                        listOf(vendor, renderer)
                            .filter { it.isNotEmpty() }
                            .distinct()
                            .joinToString(" ")
                            .ifBlank { "—" }
                    }
                }
            }
        } catch (_: Exception) {
            "—"
        }

    private fun screenLine(context: Context): String {
        val metrics = context.resources.displayMetrics
        // refreshRate is truncated to whole hertz (59.94 becomes 59), and a rate of 0 is omitted
        // from the line.
        @Suppress("DEPRECATION")
        val refreshRate = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
            .defaultDisplay
            ?.refreshRate
            ?.toInt()
            ?.takeIf { it > 0 }
        val densityLabel = when {
            // Buckets use lower bounds, so a densityDpi of 440 falls into xxhdpi and 160 into
            // mdpi.
            metrics.densityDpi >= 560 -> "xxxhdpi"
            metrics.densityDpi >= 400 -> "xxhdpi"
            metrics.densityDpi >= 280 -> "xhdpi"
            metrics.densityDpi >= 200 -> "hdpi"
            else -> "mdpi"
        }
        // Example output: "1080×2400 · xxhdpi · 120 Гц".
        return "${metrics.widthPixels}×${metrics.heightPixels} · $densityLabel" +
            (refreshRate?.let { " · $it Гц" } ?: "")
    }

    /** Человекочитаемый размер: Б / КБ / МБ / ГБ. */
    fun formatBytes(bytes: Long): String {
        if (bytes < 1024L) return "$bytes Б"
        val kib = bytes / 1024.0
        // Scaling is binary. 1536 bytes is 1.5 KiB, and "%.0f" rounds it to "2 КБ". format uses
        // the default locale, so the decimal separator can be a comma.
        if (kib < 1024.0) return "%.0f КБ".format(kib)
        val mib = kib / 1024.0
        if (mib < 1024.0) return "%.1f МБ".format(mib)
        return "%.2f ГБ".format(mib / 1024.0)
    }
}
