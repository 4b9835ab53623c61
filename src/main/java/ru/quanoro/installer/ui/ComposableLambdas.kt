/*
 * Holds Compose content lambdas as stored vals in nested objects, so each access returns the same
 * lambda instance created when its object initializes. Files and Check group labels by screen
 * area, and the labels take a RowScope receiver, so they can only be invoked inside a Row-scoped
 * slot.
 */
package ru.quanoro.installer.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FileOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.quanoro.installer.ui.theme.QuanoroDanger

internal object ComposableLambdas {
    internal object Files {
        /**
         * The null content description leaves the icon without its own accessibility label, and
         * the 8 dp start padding spaces the text from the icon.
         */
        internal val openLabel: @Composable RowScope.() -> Unit = {
            Icon(Icons.Outlined.FileOpen, null)
            Text("Открыть", Modifier.padding(start = 8.dp))
        }

        /**
         * A ColumnScope receiver stacks the notice, which says only APKs downloaded in the app are
         * erased and installed games stay, above ProgressWipeLine.
         */
        internal val clearWarningLines: @Composable ColumnScope.() -> Unit = {
            Text("Стираются только скачанные APK в приложении, установленные игры останутся.")
            ProgressWipeLine()
        }

        /**
         * clearWarningLines must stay declared above this. Object properties initialize in order,
         * so moving it below would pass DialogScrollBody a null content.
         */
        internal val clearWarningText: @Composable () -> Unit = {
            DialogScrollBody(content = clearWarningLines)
        }

        internal val deleteConfirmLabel: @Composable RowScope.() -> Unit = {
            Text("Удалить", color = QuanoroDanger)
        }
    }

    internal object Check {
        internal val resumeLabel: @Composable RowScope.() -> Unit = {
            Text("Продолжить")
        }

        internal val pauseLabel: @Composable RowScope.() -> Unit = {
            Text("Пауза")
        }

        /**
         * Cancel, skip and remove draw their text in QuanoroDanger, while resume and pause keep
         * the default text color.
         */
        internal val cancelLabel: @Composable RowScope.() -> Unit = {
            Text("Отмена", color = QuanoroDanger)
        }

        /**
         * Same label as resumeLabel, but a separate instance.
         */
        internal val resumeAfterErrorLabel: @Composable RowScope.() -> Unit = {
            Text("Продолжить")
        }

        internal val skipLabel: @Composable RowScope.() -> Unit = {
            Text("Пропустить", color = QuanoroDanger)
        }

        internal val removeLabel: @Composable RowScope.() -> Unit = {
            Text("Убрать", color = QuanoroDanger)
        }
    }
}
