/*
 * Decides whether a listing can run on a device from its minimum SDK and native ABIs.
 */
package app.linkapp.tv.core

import app.linkapp.tv.ui.androidName

object Compatibility {
    /** Null when the app runs here; otherwise a short reason, e.g. "Android 12+". */
    fun incompatibilityReason(minSdk: Int?, abis: List<String>, device: DeviceProfile): String? = when {
        minSdk != null && minSdk > device.sdk -> androidName(minSdk)
        abis.isNotEmpty() && abis.none { it in device.abis } -> abis.joinToString("/") + " only"
        else -> null
    }
}
