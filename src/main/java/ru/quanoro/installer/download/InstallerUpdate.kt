/*
 * Describes an installer update: whether it is required, its version code, download source,
 * expected digest and user-facing text.
 */
package ru.quanoro.installer.download

data class InstallerUpdate(
    val required: Boolean,
    val versionCode: Int,
    val apkId: String,
    val url: String,
    val sha256: String,
    val title: String,
    val message: String,
)
