/*
 * Immutable record of device details held as text, with free storage also kept as a Long.
 */
package ru.quanoro.installer.analyze

/**
 * Only patch may be null; equality compares every field.
 */
data class DeviceInfo(
    val model: String,
    val android: String,
    val patch: String?,
    val abiLabel: String,
    val abiRaw: String,
    val cpu: String,
    val gpu: String,
    val cores: String,
    val ram: String,
    val storageFree: String,
    val storageTotal: String,
    val storageFreeBytes: Long,
    val screen: String
)
