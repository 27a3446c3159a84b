/*
 * Withdraws consent from settings by storing false; no navigation follows.
 */
package app.linkapp.tv.ui

import app.linkapp.tv.AppContainer

suspend fun settingsScreenConsentOff(container: AppContainer) {
    container.local.setConsent(false)
}
