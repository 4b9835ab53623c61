/*
 * Renders the banner's toggle label, choosing one of two fixed strings from the shared boolean
 * state.
 */
package ru.quanoro.installer.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.StatusBannerToggleLabel(open: MutableState<Boolean>) {
    Text(
        if (open.value) {
            "\u0421\u043a\u0440\u044b\u0442\u044c \u043f\u043e\u043b\u043d\u044b\u0439 \u043e\u0442\u0447\u0451\u0442"
        } else {
            "\u041f\u043e\u043a\u0430\u0437\u0430\u0442\u044c \u043f\u043e\u043b\u043d\u044b\u0439 \u043e\u0442\u0447\u0451\u0442 Android"
        },
    )
}
