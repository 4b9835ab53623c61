/*
 * Binds one download task to a removal callback: invoking it passes that task's URL to onRemove.
 */
package ru.quanoro.installer.ui

import ru.quanoro.installer.download.DownloadTask

internal class RemoveQueueItemAction(
    private val onRemove: (String) -> Unit,
    private val task: DownloadTask,
) : () -> Unit {
    override fun invoke() {
        onRemove(task.url)
    }
}
