/*
 * Installer configuration whose only content is an optional update description.
 */
package ru.quanoro.installer.download

data class InstallerConfig(
    val update: InstallerUpdate?,
)
