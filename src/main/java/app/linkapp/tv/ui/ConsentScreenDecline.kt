/*
 * Saves declined consent, then navigates back only after saving completes.
 */
package app.linkapp.tv.ui

import app.linkapp.tv.AppContainer

suspend fun consentScreenDecline(container: AppContainer, nav: Nav) {
    container.local.setConsent(false)
    nav.back()
}
