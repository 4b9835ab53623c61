/*
 * Flips the open flag on each call, so calls alternate its value.
 */
package ru.quanoro.installer.ui

import androidx.compose.runtime.MutableState

internal class ToggleStatusDetailAction(
    private val open: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        open.value = !open.value
    }
}
