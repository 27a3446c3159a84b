/*
 * Forwards the auto-delete APK toggle value unchanged to the local settings store.
 */
package app.linkapp.tv.ui

import app.linkapp.tv.AppContainer

suspend fun settingsScreenAutoDelete(container: AppContainer, enabled: Boolean) {
    container.local.setAutoDeleteApk(enabled)
}
