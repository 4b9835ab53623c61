package ru.quanoro.installer.download

import java.io.IOException

/** Внутренний сигнал «загрузку отменили». */
private class CancelSignal : IOException("cancelled")
