/*
 * What the device can run: its SDK level, ABIs in priority order, screen density and languages.
 */
package app.linkapp.tv.core

data class DeviceProfile(
    val sdk: Int,
    val abis: List<String>,
    val densityDpi: Int,
    val languages: List<String>,
)
