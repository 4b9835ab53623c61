/*
 * Defines how an installer plugs in: it reports whether the unknown-sources permission is missing,
 * provides the settings intent to grant it, and installs an analyzed package.
 */
package ru.quanoro.installer.install

import android.content.Context
import android.content.Intent
import java.io.IOException
import ru.quanoro.installer.analyze.ApkReport

/**
 * Способ установки APK.
 */
interface Installer {
    /** Нужно ли сначала разрешение «Установка неизвестных приложений». */
    fun needsUnknownSources(context: Context): Boolean
    /**
     * Returns the screen the user opens to grant that permission.
     */
    fun unknownSourcesIntent(context: Context): Intent

    val usesSystemSheet: Boolean

    @Throws(IOException::class)
    fun install(context: Context, report: ApkReport)
}
