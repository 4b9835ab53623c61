package ru.quanoro.installer.analyze

import android.os.Build

/**
 * Совместимость архитектуры (ABI) APK с устройством.
 *
 * APK подходит устройству, если совпал хоть один его native-ABI со списком
 * Build.SUPPORTED_ABIS устройства.
 */
object AbiCompat {

    private val ABI_64 = setOf("arm64-v8a", "x86_64", "mips64")
    private val ABI_32 = setOf("armeabi-v7a", "armeabi", "x86", "mips")

    data class Snapshot(
        val all: List<String>,    // Build.SUPPORTED_ABIS
        val bit32: List<String>,  // Build.SUPPORTED_32_BIT_ABIS
        val bit64: List<String>,  // Build.SUPPORTED_64_BIT_ABIS
        val label: String,        // "32-бит, 64-бит"
    )

    fun snapshot(): Snapshot {
        val a32 = Build.SUPPORTED_32_BIT_ABIS.toList()
        val a64 = Build.SUPPORTED_64_BIT_ABIS.toList()
        return Snapshot(
            all = Build.SUPPORTED_ABIS.toList(),
            bit32 = a32,
            bit64 = a64,
            label = widths(a32.isNotEmpty(), a64.isNotEmpty()),
        )
    }

    /** "32-бит / 64-бит" набора ABI файла. */
    fun fileLabel(abis: List<String>): String {
        // Empty means no native code, hence "любые" rather than "—".
        if (abis.isEmpty()) return "любые"
        val has32 = abis.any { it in ABI_32 }
        val has64 = abis.any { it in ABI_64 }
        return widths(has32, has64)
    }

    /** Android API -> "Android 7.0 и новее". */
    fun androidRequired(api: Int): String {
        val v = when (api) {
            36 -> "16"; 35 -> "15"; 34 -> "14"; 33 -> "13"; 32 -> "12.1"
            31 -> "12"; 30 -> "11"; 29 -> "10"; 28 -> "9"
            27, 26 -> "8"; 25 -> "7.1"; 24 -> "7.0"; 23 -> "6.0"; 22 -> "5.1"
            21 -> "5.0"; 20, 19 -> "4.4"; 18 -> "4.3"; 17 -> "4.2"
            16 -> "4.1"; 15, 14 -> "4.0"; 13, 12, 11 -> "3.0"
            10, 9 -> "2.3"; 8 -> "2.2"
            else -> null
        }
        // Unmapped levels fall back to the raw number, e.g. 37 gives "API 37 и новее".
        return if (v != null) "Android $v и новее" else "API $api и новее"
    }

    /**
     * Проверяет, подходит ли APK устройству. Возвращает Issue
     * (Severity.Block) с понятным описанием либо null.
     *
     * [device] по умолчанию — снимок текущего устройства.
     */
    fun mismatch(apkAbis: List<String>, device: Snapshot = snapshot()): Issue? {
        // An APK without native libraries runs on any ABI, so it never mismatches.
        if (apkAbis.isEmpty()) return null            // вообще без .so
        // One matching ABI is enough to install, so a Block issue is raised only when none of the
        // APK's ABIs appears in Build.SUPPORTED_ABIS.
        if (apkAbis.any { it in device.all }) return null // хоть один — наш
        val has64 = apkAbis.filter { it in ABI_64 }
        val has32 = apkAbis.filter { it in ABI_32 }
        val plain = when {
            // The specific 64-bit or 32-bit message applies only when the APK has a single width
            // and the device lacks it. Mixed or unlisted ABIs get the generic text.
            has64.isNotEmpty() && has32.isEmpty() && device.bit64.isEmpty() ->
                "Ваше устройство не поддерживает архитектуру 64-бит"
            has32.isNotEmpty() && has64.isEmpty() && device.bit32.isEmpty() ->
                "Ваше устройство не поддерживает архитектуру 32-бит"
            else -> "Этот APK не для вашего процессора"
        }
        val detail = "В файле: ${fileLabel(apkAbis)}. Телефон ставит: ${device.label}."
        return Issue(Issue.Severity.Block, plain, detail)
    }

    /**
     * Returns "—" when neither width is known, e.g. a file whose ABIs are all outside both sets.
     */
    private fun widths(has32: Boolean, has64: Boolean) = when {
        has32 && has64 -> "32-бит, 64-бит"
        has64 -> "64-бит"
        has32 -> "32-бит"
        else -> "—"
    }
}
