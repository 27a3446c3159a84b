/*
 * The launcher activity: shows the app and hands deep links (linkapp://app/…, linkapp://store/…)
 * to the navigation root, including ones that arrive while it is open.
 */
package app.linkapp.tv

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.darkColorScheme
import app.linkapp.tv.ui.AppRoot

class MainActivity : ComponentActivity() {
    private val deepLink = mutableStateOf<Uri?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = AppContainer(this)
        container.start()
        deepLink.value = intent?.data
        setContent { MaterialTheme(colorScheme = darkColorScheme()) { AppRoot(container, deepLink.value) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        deepLink.value = intent.data
    }
}
