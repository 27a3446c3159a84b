/*
 * Callable that starts the app's launch intent; if PackageTools.launchIntent returns null,
 * invoking it does nothing.
 */
package app.linkapp.tv.ui

import android.content.Context
import app.linkapp.tv.install.InstalledApp
import app.linkapp.tv.install.PackageTools

internal class LaunchAppAction(
    private val ctx: Context,
    private val app: InstalledApp,
) : () -> Unit {
    override fun invoke() {
        PackageTools.launchIntent(ctx, app.packageName)?.let { ctx.startActivity(it) }
    }
}
