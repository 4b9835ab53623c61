/*
 * Shows banner detail text in an animated-visibility scope, delegating rendering to
 * TextWithProgressWipe.
 */
package ru.quanoro.installer.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

@Composable
internal fun AnimatedVisibilityScope.StatusBannerDetail(detail: String) {
    TextWithProgressWipe(detail)
}
