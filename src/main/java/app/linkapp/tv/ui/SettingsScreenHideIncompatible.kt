/*
 * Forwards the hide-incompatible toggle, true or false, unchanged to the local settings store.
 */
package app.linkapp.tv.ui

import app.linkapp.tv.AppContainer

suspend fun settingsScreenHideIncompatible(container: AppContainer, enabled: Boolean) {
    container.local.setHideIncompatible(enabled)
}
