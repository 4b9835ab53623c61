/*
 * Describes an analyzed package: its kind, install parts, expansion files, zip check result and
 * ABIs, plus package, version, SDK and certificate details that default to null.
 */
package ru.quanoro.installer.analyze

import kotlin.ranges.coerceAtLeast

data class ResolvedPackage(
    val kind: PackageKind,
    val parts: List<InstallPart>,
    val obb: List<ObbPart>,
    val zipOk: Boolean,
    val zipError: String?,
    val abis: List<String>,
    // Null when not extracted.
    val packageName: String? = null,
    val versionName: String? = null,
    val versionCode: Long? = null,
    val minSdk: Int? = null,
    val targetSdk: Int? = null,
    /** Signing-certificate SHA-256 fingerprint, when extracted. */
    val certSha256: String? = null,
) {
    /**
     * Sums part sizes and counts each negative size as zero, so parts of 100 and -1 give 100.
     */
    val installSize: Long get() = parts.sumOf { it.size.coerceAtLeast(0) }
}
