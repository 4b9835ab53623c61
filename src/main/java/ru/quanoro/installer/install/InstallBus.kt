/*
 * Holds one app-wide shared flow that carries install outcomes from the status activity to
 * collectors.
 */
package ru.quanoro.installer.install

import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Мост результата сессии → UI: [InstallStatusActivity] кладёт сюда итог установки.
 */
object InstallBus {
    val results = MutableSharedFlow<InstallOutcome>(extraBufferCapacity = 8)
}
