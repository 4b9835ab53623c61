/*
 * An IOException subtype with the message "paused", so it can travel through code that handles or
 * declares IOException.
 */
package ru.quanoro.installer.download

import java.io.IOException

internal class PauseSignal : IOException("paused")
