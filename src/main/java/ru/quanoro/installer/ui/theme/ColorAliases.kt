package ru.quanoro.installer.ui.theme

// The same colours under the lower-case names some screens use; a file of their own, since one
// file cannot hold both spellings (they share JVM getter names).
val quanoroDanger = QuanoroDanger
val quanoroGreen = QuanoroGreen
val quanoroMuted = QuanoroMuted
val quanoroText = QuanoroText
