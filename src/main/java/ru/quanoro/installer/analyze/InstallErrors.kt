/*
 * Turns a PackageInstaller result (status, legacy code, optional message, package name) into text
 * for the user: a short reason, an optional next-step hint, and a full report with every code.
 * explain picks one row from an ordered when and reads both codes and, for aborted installs, the
 * message text. It then builds the report with the private statusName and legacyName helpers. The
 * object keeps no state, and the constants at the end hold the reused messages and hints.
 */
package ru.quanoro.installer.analyze

import android.content.pm.PackageInstaller

/**
 * PackageInstaller возвращает status + legacy code + message. Короткий ярлык отвечает на вопрос
 * пользователя «почему не вышло», подсказка даёт обычный следующий шаг, а полный отчёт со всеми кодами
 * остаётся в распахивающемся блоке для тех, кому нужна диагностика.
 */
object InstallErrors {

    /**
     * full always repeats shortMessage and the hint, then the raw codes. hint stays null for rows
     * with no usual next step, and expandFull is true only when the else branch is taken.
     */
    data class Explained(
        val shortMessage: String,
        val hint: String? = null,
        val full: String,
        val expandFull: Boolean = false
    )

    /**
     * A status or a legacy code alone can select a row, so an unhelpful status can still land in a
     * specific row through its legacy code. For example, status STATUS_FAILURE with legacy -104
     * matches no earlier row, falls into the range -109..-101, and yields UNREADABLE_SHORT with
     * UNREADABLE_HINT and no auto-expand.
     */
    fun explain(status: Int, legacy: Int, message: String?, packageName: String?): Explained {
        /**
         * A null, empty or whitespace-only message becomes null, so it neither adds a
         * statusMessage line to the report nor counts as Android text in the fallback hint.
         */
        val msg = message?.trim()?.takeIf { it.isNotEmpty() }

        // Третий элемент — раскрывать ли полный отчёт сразу; это нужно только для нераспознанных ошибок.
        val (short, hint, expand) = when {
            // Branches are tried top to bottom and the first match wins. A status and a legacy
            // code from different rows get the earlier row: STATUS_FAILURE_CONFLICT with legacy
            // -12 reads as the Android-version message. An incompatible status that carries the
            // processor codes (-16, -113) is left to the processor row.
            status == PackageInstaller.STATUS_FAILURE_INCOMPATIBLE && legacy != -16 && legacy != -113 || legacy == -12 -> Triple(
                "Ваша версия Android ниже",
                null,
                false
            )
            // Конфликт подписи: уже стоит пакет с другим сертификатом.
            status == PackageInstaller.STATUS_FAILURE_CONFLICT || legacy == -7 || legacy == -8 -> Triple(
                SIGNATURE_SHORT,
                SIGNATURE_HINT,
                false
            )
            // These two legacy codes have no status of their own in this check, so only the legacy
            // value selects this row.
            legacy == -16 || legacy == -113 -> Triple(
                "Этот APK не для вашего процессора",
                null,
                false
            )
            // Storage is checked after the signature and processor rows, so a storage status
            // paired with legacy -7 still reads as a signature mismatch.
            status == PackageInstaller.STATUS_FAILURE_STORAGE || legacy == -4 -> Triple(
                "Мало места",
                null,
                false
            )
            // Более свежая версия уже стоит — пришлось бы понижать.
            legacy == -25 -> Triple(
                NEWER_SHORT,
                NEWER_HINT,
                false
            )
            // Legacy -110 and -111 are grouped here with the blocked status, so either code alone
            // shows the ban message.
            status == PackageInstaller.STATUS_FAILURE_BLOCKED || legacy == -110 || legacy == -111 -> Triple(
                "Система или производитель запретили установку",
                null,
                false
            )
            // Окно установки закрыли. Отдельно различаем отказ на экране подтверждения разрешений.
            status == PackageInstaller.STATUS_FAILURE_ABORTED || legacy == -115 ->
                if (msg?.contains("rejected permissions", ignoreCase = true) == true) {
                    // Chosen only when the trimmed message contains "rejected permissions" in any
                    // letter case.
                    Triple(REJECTED_PERMISSIONS_SHORT, REJECTED_PERMISSIONS_HINT, false)
                } else {
                    // A null message also lands here, because the safe-call comparison with true
                    // is false.
                    Triple(ABORTED_SHORT, ABORTED_HINT, false)
                }
            // Битый или не-APK файл.
            status == PackageInstaller.STATUS_FAILURE_INVALID ||
                legacy == -2 ||
                legacy == -100 ||
                legacy in -109..-101 -> Triple(
                UNREADABLE_SHORT,
                UNREADABLE_HINT,
                false
            )
            else -> Triple(
                "Файл не установился",
                msg?.let { "Ошибка Android: $it" }
                    ?: "Система не дала понятного текста. Код ошибки ниже и уйдёт в отчёт, если вы его отправите.",
                true
            )
        }

        /**
         * The report order is: short text, hint if not blank, status, legacy code, package,
         * message. trim drops the newline left by the last appendLine.
         */
        val full = buildString {
            appendLine("Коротко: $short")
            if (!hint.isNullOrBlank()) appendLine(hint)
            appendLine("status=$status (${statusName(status)})")
            appendLine("legacyStatus=$legacy (${legacyName(legacy)})")
            if (!packageName.isNullOrBlank()) appendLine("package=$packageName")
            if (msg != null) appendLine("statusMessage=$msg")
        }.trim()
        return Explained(short, hint, full, expand)
    }

    /**
     * The raw number is printed beside the name, so any value that maps to "UNKNOWN" stays
     * identifiable in the report.
     */
    private fun statusName(status: Int): String = when (status) {
        PackageInstaller.STATUS_SUCCESS -> "SUCCESS"
        PackageInstaller.STATUS_PENDING_USER_ACTION -> "PENDING_USER_ACTION"
        PackageInstaller.STATUS_FAILURE -> "FAILURE"
        PackageInstaller.STATUS_FAILURE_BLOCKED -> "FAILURE_BLOCKED"
        PackageInstaller.STATUS_FAILURE_ABORTED -> "FAILURE_ABORTED"
        PackageInstaller.STATUS_FAILURE_INVALID -> "FAILURE_INVALID"
        PackageInstaller.STATUS_FAILURE_CONFLICT -> "FAILURE_CONFLICT"
        PackageInstaller.STATUS_FAILURE_STORAGE -> "FAILURE_STORAGE"
        PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> "FAILURE_INCOMPATIBLE"
        else -> "UNKNOWN"
    }

    /**
     * Codes not listed fall back to their number, so legacy -26 is printed as "INSTALL_CODE_-26".
     */
    private fun legacyName(code: Int): String = when (code) {
        -1 -> "INSTALL_FAILED_ALREADY_EXISTS"
        -2 -> "INSTALL_FAILED_INVALID_APK"
        -3 -> "INSTALL_FAILED_INVALID_URI"
        -4 -> "INSTALL_FAILED_INSUFFICIENT_STORAGE"
        -5 -> "INSTALL_FAILED_DUPLICATE_PACKAGE"
        -6 -> "INSTALL_FAILED_NO_SHARED_USER"
        -7 -> "INSTALL_FAILED_UPDATE_INCOMPATIBLE"
        -8 -> "INSTALL_FAILED_SHARED_USER_INCOMPATIBLE"
        -9 -> "INSTALL_FAILED_MISSING_SHARED_LIBRARY"
        -10 -> "INSTALL_FAILED_REPLACE_COULDNT_DELETE"
        -11 -> "INSTALL_FAILED_DEXOPT"
        -12 -> "INSTALL_FAILED_OLDER_SDK"
        -13 -> "INSTALL_FAILED_CONFLICTING_PROVIDER"
        -14 -> "INSTALL_FAILED_NEWER_SDK"
        -15 -> "INSTALL_FAILED_TEST_ONLY"
        -16 -> "INSTALL_FAILED_CPU_ABI_INCOMPATIBLE"
        -17 -> "INSTALL_FAILED_MISSING_FEATURE"
        -18 -> "INSTALL_FAILED_CONTAINER_ERROR"
        -19 -> "INSTALL_FAILED_INVALID_INSTALL_LOCATION"
        -20 -> "INSTALL_FAILED_MEDIA_UNAVAILABLE"
        -21 -> "INSTALL_FAILED_VERIFICATION_TIMEOUT"
        -22 -> "INSTALL_FAILED_VERIFICATION_FAILURE"
        -23 -> "INSTALL_FAILED_PACKAGE_CHANGED"
        -24 -> "INSTALL_FAILED_UID_CHANGED"
        -25 -> "INSTALL_FAILED_VERSION_DOWNGRADE"
        -110 -> "INSTALL_FAILED_INTERNAL_ERROR"
        -111 -> "INSTALL_FAILED_USER_RESTRICTED"
        -113 -> "INSTALL_FAILED_NO_MATCHING_ABIS"
        -115 -> "INSTALL_FAILED_ABORTED"
        -101 -> "INSTALL_PARSE_FAILED_BAD_MANIFEST"
        -102 -> "INSTALL_PARSE_FAILED_UNEXPECTED_EXCEPTION"
        -103 -> "INSTALL_PARSE_FAILED_NO_CERTIFICATES"
        -104 -> "INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES"
        -100 -> "INSTALL_PARSE_FAILED_NOT_APK"
        else -> "INSTALL_CODE_$code"
    }

    /**
     * Used for aborted installs whose message lacks the rejected-permissions phrase.
     */
    const val ABORTED_SHORT = "Установка отменена"
    const val ABORTED_HINT =
        "Окно установки Android закрыли до завершения. Нажмите «Установить» ещё раз и подтвердите на экране системы."

    /**
     * Used only by the aborted row, when the system message names rejected permissions.
     */
    const val REJECTED_PERMISSIONS_SHORT = "Установка не подтверждена"
    const val REJECTED_PERMISSIONS_HINT =
        "Это не переключатель «Неизвестные источники»: до этого окна установка уже дошла. Система открыла экран, где нужно разрешить приложению установиться, и он закрылся без подтверждения. " +
            "Нажмите «Установить» ещё раз. На экране телефона нажмите «Установить» или «Разрешить», не «Отмена». Если показан список разрешений, подтвердите его."

    /**
     * Shown with UNREADABLE_SHORT for the invalid status and for legacy -2, -100 and -101 through
     * -109.
     */
    const val UNREADABLE_HINT =
        "Если вы скачивали его через браузер, попробуйте скачать через приложение и установить."

    const val NEWER_SHORT = "У вас уже установлена более свежая версия приложения."

    /**
     * Appended to the end of both NEWER_HINT and SIGNATURE_HINT, because both hints suggest
     * uninstalling the current copy.
     */
    const val PROGRESS_WARNING =
        "Внимание: удаление установленной игры стирает игровой прогресс."

    /**
     * Shown only for legacy -25, since no status constant selects the downgrade row.
     */
    const val NEWER_HINT =
        "Удалите текущую версию в настройках Android, если нужно поставить эту. " +
        PROGRESS_WARNING

    /**
     * Paired with SIGNATURE_SHORT for STATUS_FAILURE_CONFLICT and for legacy -7 or -8.
     */
    const val SIGNATURE_HINT =
        "Возможно, вы скачивали мод не у нас или у вас установлен оригинал из Google Play. " +
        "Для корректной установки нужно удалить оригинальную версию или чужой мод. " +
        PROGRESS_WARNING

    const val SIGNATURE_SHORT = "Подпись не совпадает с уже установленной игрой"

    const val UNREADABLE_SHORT = "Файл битый или не является APK"
}
