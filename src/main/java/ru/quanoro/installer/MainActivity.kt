/*
 * Hosts the single Compose screen and hands incoming intents to the shared view model. onCreate
 * sets up MainScreen and handles the launch intent only on a fresh start, so a recreated activity
 * does not open the same intent again. onNewIntent stores the new intent and handles it the same
 * way. handle first applies an optional "tab" extra, then takes a Uri from VIEW data or from a
 * SEND stream or text and passes it to openIncoming.
 */
package ru.quanoro.installer

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import ru.quanoro.installer.ui.MainScreen

/** Единственный экран: вкладки приложения; принимает ссылки и файлы из других приложений. */
class MainActivity : ComponentActivity() {
    /**
     * Scoped to this activity by viewModels(), so it survives configuration changes, and
     * MainScreen and handle share one instance.
     */
    private val model: QuanoroViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) { MainScreen(model) }
        }
        if (savedInstanceState == null) handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored so that later reads of getIntent return this intent, not the one that first
        // launched the activity.
        setIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent) {
        if (intent.hasExtra("tab")) model.selectTab(intent.getIntExtra("tab", 0))
        val uri: Uri? = when (intent.action) {
            Intent.ACTION_VIEW -> intent.data
            // From API 33 the typed overload is used. When a share carries no stream, the trimmed
            // EXTRA_TEXT is parsed as a link instead.
            Intent.ACTION_SEND -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
            } else {
                @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_STREAM)
            } ?: intent.getStringExtra(Intent.EXTRA_TEXT)?.trim()?.let(Uri::parse)
            else -> null
        }
        // Neither a tab extra nor a Uri is required; with no Uri, only the tab changes.
        uri?.let(model::openIncoming)
    }
}
