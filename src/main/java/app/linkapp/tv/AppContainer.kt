/*
 * Creates the app's parts once and joins them: local settings, the backend client, the install
 * queue and monetization. start runs what the app does at launch.
 */
package app.linkapp.tv

import android.content.Context
import app.linkapp.tv.data.ApiClient
import app.linkapp.tv.data.LocalStore
import app.linkapp.tv.data.UsagePing
import app.linkapp.tv.install.Downloader
import app.linkapp.tv.install.InstallManager
import app.linkapp.tv.install.Installer
import app.linkapp.tv.monetization.MonetizationManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

class AppContainer(context: Context) {
    private val app = context.applicationContext
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val http = OkHttpClient()
    val local = LocalStore(app)
    val api = ApiClient(BuildConfig.DEFAULT_ENDPOINT, http, local::deviceIdBlocking)
    val installs = InstallManager(app, scope, api, Downloader(http), Installer(app), local)
    val monetization = MonetizationManager(app, scope, local)
    private val ping = UsagePing(app, BuildConfig.DEFAULT_ENDPOINT, http, local::deviceId, BuildConfig.VERSION_NAME)

    fun start() {
        monetization.start()
        scope.launch { ping.onAppForeground() }
    }
}
