/*
 * Receives PackageInstaller's status for a committed session. A pending user action opens the
 * system's confirmation screen; a final status completes the install waiting in Installer.pending.
 */
package app.linkapp.tv.install

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val session = intent.getIntExtra(Installer.EXTRA_SESSION, -1)
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            @Suppress("DEPRECATION")
            val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
            context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        }
        val outcome = when (status) {
            PackageInstaller.STATUS_SUCCESS -> InstallOutcome.Success
            // InstallManager reads this exact message as a user cancel.
            PackageInstaller.STATUS_FAILURE_ABORTED -> InstallOutcome.Failure("Install was cancelled")
            else -> InstallOutcome.Failure(
                intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "Install failed"
            )
        }
        Installer.pending.remove(session)?.complete(outcome)
    }
}
