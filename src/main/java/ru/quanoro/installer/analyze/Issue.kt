/*
 * Holds one concern: an Ok, Warn or Block severity plus two message texts.
 */
package ru.quanoro.installer.analyze

/** One installability concern. */
data class Issue(val severity: Severity, val shortMessage: String, val detail: String) {
    enum class Severity { Ok, Warn, Block }
}
