package ru.quanoro.installer.download

import java.io.IOException

/** Внутренний сигнал «загрузку отменили». */
internal class CancelSignal : IOException("cancelled")
