/*
 * Immutable snapshot of one download: run and pause flags, byte counts, speed, error, result file,
 * digest check outcome and pending queue, plus a derived completion fraction.
 */
package ru.quanoro.installer.download

import java.io.File

data class DownloadState(
    val running: Boolean = false,
    val paused: Boolean = false,
    val title: String = "",
    val url: String = "",
    val apkId: Int? = null,
    val received: Long = 0L,
    val total: Long = 0L,
    val bytesPerSecond: Long = 0L,
    val error: String? = null,
    val file: File? = null,
    val resumable: Boolean = false,
    val sha256Verified: Boolean? = null,
    val queue: List<DownloadTask> = emptyList(),
) {
    /**
     * Fraction done: 50 of 200 bytes gives 0.25; a total of zero or less gives 0, and a received
     * count above the total is clamped to 1.
     */
    val progress: Float
        get() = if (total > 0) (received.toFloat() / total.toFloat()).coerceIn(0f, 1f) else 0f
}
