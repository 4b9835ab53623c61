package ru.quanoro.installer.analyze

/** Expansion (OBB/data) file inside a bundle. */
data class ObbPart(val zipEntry: String, val fileName: String)
