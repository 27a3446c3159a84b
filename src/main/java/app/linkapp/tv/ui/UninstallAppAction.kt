/*
 * Callable that asks the system to uninstall the app by starting an ACTION_DELETE intent with a
 * package URI.
 */
package app.linkapp.tv.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.linkapp.tv.install.InstalledApp

internal class UninstallAppAction(
    private val ctx: Context,
    private val app: InstalledApp,
) : () -> Unit {
    override fun invoke() {
        // FLAG_ACTIVITY_NEW_TASK allows starting the activity from a non-Activity Context.
        ctx.startActivity(
            Intent(Intent.ACTION_DELETE, Uri.parse("package:${app.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
