/*
 * Reads local device signals from Android system services and settings. It sorts the device into a
 * platform, builds a profile of SDK level, ABIs, screen density and languages, checks whether this
 * app may install packages, and builds Intents for settings screens. isTv depends on platform; the
 * other functions stand alone and need no call order.
 */
package app.linkapp.tv.install

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.provider.Settings
import app.linkapp.tv.core.DeviceProfile

/** Read-only device signals. Never sends anything anywhere. */
object DeviceInfo {

    fun platform(context: Context): Platform {
        val pm = context.packageManager
        val amazon = Build.MANUFACTURER.equals("Amazon", true) ||
            pm.hasSystemFeature("amazon.hardware.fire_tv")
        val uiMode = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        // Either the current UI mode or the leanback feature is enough to count as TV.
        val tv = uiMode.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        // Branch order matters: an Amazon device in TV mode still gives FIRE_OS, and GOOGLE_TV
        // needs both a TV signal and the Google experience feature, so a leanback device without
        // that feature gives ANDROID_TV.
        return when {
            amazon -> Platform.FIRE_OS
            tv && pm.hasSystemFeature("com.google.android.feature.GOOGLE_EXPERIENCE") -> Platform.GOOGLE_TV
            tv -> Platform.ANDROID_TV
            else -> Platform.PHONE
        }
    }

    /**
     * FIRE_OS, GOOGLE_TV and ANDROID_TV all count as TV.
     */
    fun isTv(context: Context): Boolean = platform(context) != Platform.PHONE

    fun profile(context: Context): DeviceProfile {
        val locales = context.resources.configuration.locales
        // Takes the language code of each configured locale, keeping the list order.
        val languages = (0 until locales.size()).map { locales[it].language }
        return DeviceProfile(
            sdk = Build.VERSION.SDK_INT,
            abis = Build.SUPPORTED_ABIS.toList(),
            densityDpi = context.resources.displayMetrics.densityDpi,
            languages = languages,
        )
    }

    /** Can this app's installer perform installs right now? (API 26+ per-package grant.) */
    fun canInstallPackages(context: Context): Boolean =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) true
        else context.packageManager.canRequestPackageInstalls()

    /** Intent that opens the right "install unknown apps" settings for this device. */
    fun unknownSourcesIntent(context: Context): Intent =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The package: URI points the screen at this app's own per-app toggle.
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}"),
            )
        } else {
            // Below API 26 there is no per-app screen, so the general security settings are
            // opened.
            Intent(Settings.ACTION_SECURITY_SETTINGS)
        }

    /** True when developer options / USB debugging is on. */
    fun developerOptionsEnabled(context: Context): Boolean {
        val cr = context.contentResolver
        // Each read is wrapped so that a failing settings lookup counts as off instead of
        // throwing.
        val dev = runCatching {
            Settings.Global.getInt(cr, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0)
        }.getOrDefault(0) == 1
        val adb = runCatching {
            Settings.Global.getInt(cr, Settings.Global.ADB_ENABLED, 0)
        }.getOrDefault(0) == 1
        // Either flag set to 1 is enough to return true.
        return dev || adb
    }

    /** Opens the device info settings screen. */
    fun deviceInfoSettingsIntent(): Intent = Intent(Settings.ACTION_DEVICE_INFO_SETTINGS)
    /**
     * Opens the developer options settings screen.
     */
    fun developerSettingsIntent(): Intent = Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
}
