/*
 * Saves granted consent, then navigates back only after saving completes.
 */
package app.linkapp.tv.ui

import app.linkapp.tv.AppContainer

suspend fun consentScreenAccept(container: AppContainer, nav: Nav) {
    container.local.setConsent(true)
    nav.back()
}
