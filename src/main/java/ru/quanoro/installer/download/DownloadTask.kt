/*
 * A queued download request: id, URL, expected SHA-256 digest and title.
 */
package ru.quanoro.installer.download

data class DownloadTask(
    val apkId: String,
    val url: String,
    val sha256: String,
    val title: String,
)
