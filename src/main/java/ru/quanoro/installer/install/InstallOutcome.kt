/*
 * Describes one finished install attempt as it is shown to the user.
 */
package ru.quanoro.installer.install

data class InstallOutcome(
    val ok: Boolean,
    val shortMessage: String,
    val full: String,
    val hint: String? = null,
    val expandFull: Boolean = false,
)
