/*
 * Receives the status intent of a committed install session and either forwards the system
 * confirmation screen or turns the final status into an InstallOutcome published on InstallBus. It
 * shows no UI of its own and finishes in every branch.
 */
package ru.quanoro.installer.install

import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import ru.quanoro.installer.analyze.InstallErrors

/**
 * Принимает результат PackageInstaller-сессии; если нужно подтверждение,
 * запускает системный диалог.
 */
class InstallStatusActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If the status extra is missing, the code treats the result as a failure.
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE,
        )

        // A pending status carries the system confirmation intent; after the user acts on it, the
        // final status is delivered again through the same pending intent.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            val confirm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            else @Suppress("DEPRECATION") intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            // When the confirmation intent is absent, the activity just finishes and emits no
            // outcome.
            confirm?.let { startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            finish()
            return
        }

        val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        // If the legacy status extra is missing, 0 is passed on to InstallErrors.
        val legacy = intent.getIntExtra(PackageInstaller.EXTRA_LEGACY_STATUS, 0)
        val pkg = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME)

        val outcome = if (status == PackageInstaller.STATUS_SUCCESS) {
            InstallOutcome(
                ok = true,
                shortMessage = "Установлено",
                full = "status=SUCCESS",
            )
        } else {
            // InstallErrors turns the status, legacy code, message and package into user-facing
            // text.
            val r = InstallErrors.explain(status, legacy, msg, pkg)
            InstallOutcome(
                ok = false,
                shortMessage = r.shortMessage,
                full = r.full,
                hint = r.hint,
                expandFull = r.expandFull,
            )
        }
        // tryEmit does not suspend, and its boolean result is not checked.
        InstallBus.results.tryEmit(outcome)
        finish()
    }
}
