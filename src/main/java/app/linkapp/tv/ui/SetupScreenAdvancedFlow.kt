/*
 * Marks the advanced setup flow as started in local storage.
 */
package app.linkapp.tv.ui

import app.linkapp.tv.AppContainer

suspend fun setupScreenAdvancedFlow(container: AppContainer) {
    container.local.markAdvancedFlowStarted()
}
