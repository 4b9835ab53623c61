package ru.quanoro.installer.ui.theme

import androidx.compose.ui.graphics.Color

/** Палитра приложения: тёмный фон, зелёный акцент, цвета уровней проблем. */
val QuanoroBg = Color(0xFF1F2128)
val QuanoroCard = Color(0xFF2A2D36)
val QuanoroText = Color(0xFFF2F3F5)
val QuanoroMuted = Color(0xFF9BA1AD)
val QuanoroGreen = Color(0xFF3DBE3A)
val QuanoroBlue = Color(0xFF6AA9FF)
val QuanoroDanger = Color(0xFFFF5C5C)
val QuanoroOk = Color(0xFF4CD964)
val QuanoroWarn = Color(0xFFFFB340)
