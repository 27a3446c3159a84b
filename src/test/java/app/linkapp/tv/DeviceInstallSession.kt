package app.linkapp.tv

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller

/**
 * Stand-in for the device's part of a PackageInstaller session under Robolectric: keeps the
 * written parts, and on commit parses base.apk, installs it into the package manager with its
 * activities launchable, and reports the status to the app's receiver as the system does.
 */
@Implements(PackageInstaller.Session::class)
class DeviceInstallSession : ShadowPackageInstaller.ShadowSession() {
    companion object {
        /** Names of every part staged in any session, in order. */
        val parts = mutableListOf<String>()
        /** While set, commits wait, as for the user's confirmation, until [confirm] runs. */
        var hold = false
        var confirm: (() -> Unit)? = null
    }

    private val dir = kotlin.io.path.createTempDirectory("session").toFile().apply { deleteOnExit() }
    private val staged get() = File(dir, "base.apk")

    @Implementation
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream {
        parts += name
        return FileOutputStream(File(dir, name))
    }

    @Implementation
    override fun fsync(out: OutputStream) = Unit

    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        val app = RuntimeEnvironment.getApplication()
        val pm = shadowOf(app.packageManager)
        val info = app.packageManager.getPackageArchiveInfo(staged.path,
            PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_ACTIVITIES)
        val status = if (info == null) PackageInstaller.STATUS_FAILURE_INVALID else {
            info.applicationInfo!!.sourceDir = staged.path
            val activities = info.activities.orEmpty().also { info.activities = null }
            pm.installPackage(info)
            activities.forEach {
                pm.addOrUpdateActivity(it)
                pm.addIntentFilterForActivity(ComponentName(info.packageName, it.name),
                    IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER) })
            }
            PackageInstaller.STATUS_SUCCESS
        }
        val report = { statusReceiver.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status), null, null) }
        if (hold) confirm = report else report()
    }
}
