/*
 * Click callback that passes the app's package name to container.local.toggleIgnoredUpdate.
 */
package app.linkapp.tv.ui

import app.linkapp.tv.AppContainer
import app.linkapp.tv.install.InstalledApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ToggleIgnoredUpdateAction(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val app: InstalledApp,
) : () -> Unit {
    override fun invoke() {
        // The call runs in a launched coroutine, so invoke returns before it finishes.
        scope.launch {
            container.local.toggleIgnoredUpdate(app.packageName)
        }
    }
}
