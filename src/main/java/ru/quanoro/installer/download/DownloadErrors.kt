/*
 * Turns a raw download error message into a short user-facing text with an optional hint. Only
 * out-of-space failures get special wording.
 */
package ru.quanoro.installer.download

/** Превращает технические сбои скачивания в понятные пользователю подсказки. */
object DownloadErrors {

    data class Text(val short: String, val hint: String?)

    /** Распознаёт нехватку места (ENOSPC) по строкам «enospc» и «no space left». */
    fun explain(raw: String): Text {
        /**
         * Matching is case-insensitive, so "ENOSPC" and "No space left on device" both match. Any
         * other message is returned unchanged with no hint.
         */
        val low = raw.lowercase()
        val nospace = "enospc" in low || "no space left" in low
        return if (nospace) Text(
            short = "На телефоне закончилось место",
            hint = "Скачивание остановилось: память заполнена. Удалите ненужные фото, видео или " +
                    "приложения. Недоскачанная часть сохранена. После очистки нажмите «Продолжить».",
        ) else Text(raw, null)
    }
}
