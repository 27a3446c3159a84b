/*
 * Exercises the app end to end: each test builds MainActivity through AppDriver against the stub
 * backend, drives screens by the text they show, and checks what appears, what the stub recorded,
 * the package manager and the downloads cache. Nine of the ten tests first pass the consent screen
 * through home(), choosing ads. Installs go through DeviceInstallSession, which adds the staged
 * APK to Robolectric's package manager, and the install tests first let that package manager allow
 * installs. The fixed xhdpi screen of 960 by 540 dp decides which density split an install picks.
 */
package app.linkapp.tv

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import java.io.File
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild

/** One test per job, each run from MainActivity against the stub backend. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class JobsTest {
    /**
     * Choosing ads rather than sharing leaves sharing off, which the settings test reads as its
     * starting state; the helper returns once home offers store code entry.
     */
    private fun AppDriver.home() {
        // Lets the consent screen's enter transition end, so only one copy of it is on screen.
        check(waitFor("See ads instead")); settle(1000)
        click("See ads instead")
        check(waitFor("Enter a store code"))
    }

    /**
     * Each character is clicked as an on-screen key with that label, then OK, so a code may hold
     * only characters the keypad shows.
     */
    private fun AppDriver.enter(code: String) {
        code.forEach { click(it.toString()) }
        click("OK")
    }

    @Test
    fun consentIsAskedFirstAndAcceptingSharesInsteadOfAds() = AppDriver().use { app ->
        assertTrue(app.waitFor("Keep the app free"))
        app.click("Privacy policy")
        assertTrue(app.waitFor("Version draft-2026-12-15"))
        app.click("Back")
        app.click("I agree, keep the app free")
        assertTrue(app.waitFor("Allow this app to install apps"))
        app.click("Settings")
        assertTrue(app.waitFor("On since"))
    }

    @Test
    fun storeCodeWithPinOpensAndSavesTheStore() = AppDriver().use { app ->
        app.home()
        app.click("Enter a store code")
        // An unknown code fails first, and the six backspaces clear it before the next code.
        app.enter("999999")
        assertTrue(app.waitFor("No store with that code"))
        repeat(6) { app.click("⌫") }
        app.enter("424242")
        // The PIN is entered after the code is accepted; 1111 is rejected and 2468 opens the
        // store.
        app.enter("1111")
        assertTrue(app.waitFor("Wrong PIN"))
        repeat(4) { app.click("⌫") }
        app.enter("2468")
        assertTrue(app.waitFor("Cartoon Time"))
        app.click("☆ Follow")
        assertTrue(app.waitFor("★ Following"))
        app.click("Home")
        // Following puts the store on home under its code, and opening code entry again lists it
        // under Recent.
        assertTrue(app.waitFor("Store 424242"))
        app.click("Enter a store code")
        assertTrue(app.waitFor("Recent"))
        assertTrue(app.shows("424242"))
    }

    @Test
    fun downloaderCodeInstallsTheApkBehindItAndAnUnknownCodeFails() = AppDriver().use { app ->
        shadowOf(app.activity.packageManager).setCanRequestPackageInstalls(true)
        app.home()
        // The loop goes back to code entry for each code; one of the two fails and the other
        // installs, so both states appear.
        for (code in listOf("12345", "99999")) {
            app.click("Home")
            app.click("Enter a store code")
            app.click("Use a Downloader code")
            // Gives the switch to Downloader code entry time to finish before keys are clicked.
            app.settle(500)
            app.enter(code)
            assertTrue(app.waitFor("Downloader code $code"))
        }
        assertTrue(app.waitFor("Failed"))
        assertTrue(app.waitFor("Installed"))
        // The installed package carries the version code of the APK behind the working code.
        assertEquals(31L, app.activity.packageManager.getPackageInfo("org.example.cartoons", 0).longVersionCode)
    }

    @Test
    fun homeShowsCatalogConfigNoticeAndDismissesTheAnnouncement() = AppDriver().use { app ->
        app.home()
        // Announcement, app notice and the Popular row all come from the stub's config and
        // catalogue.
        assertTrue(app.waitFor("Welcome to the catalogue"))
        assertTrue(app.shows("A new version of the app is out"))
        assertTrue(app.shows("Popular"))
        app.click("Dismiss")
        app.settle(500)
        // Dismissing removes the announcement from home.
        assertFalse(app.shows("Welcome to the catalogue"))
    }

    @Test
    fun publicStoreFiltersSortsAndSearches() = AppDriver().use { app ->
        app.home()
        // A sort chosen while the first page is still loading reloads the grid in that order.
        app.stub.gate = CountDownLatch(1)
        // The latch is counted down only after the sort click, so that click lands while the first
        // page is still outstanding.
        app.click("Free apps for your TV")
        app.click("Most downloaded")
        app.stub.gate!!.countDown()
        assertTrue(app.waitFor("Arm Arcade"))
        // Left edges compare positions in the row: under Most downloaded, Demo Player comes before
        // Radio Waves.
        assertTrue(app.left("Demo Player") < app.left("Radio Waves"))
        app.settle(1000)
        app.click("music")
        app.settle(1000)
        // The music chip narrows the grid to that category.
        assertTrue(app.shows("Radio Waves"))
        assertFalse(app.shows("Demo Player"))
        app.click("All")
        app.settle(1000)
        app.click("Most downloaded")
        assertTrue(app.waitFor("Demo Player"))
        // After All and the sort again, order is checked by position in the screen's text list
        // rather than by x.
        app.texts().let { assertTrue(it.indexOfFirst { t -> "Demo Player" in t } < it.indexOfFirst { t -> "Radio Waves" in t }) }
        app.click("Home")
        app.click("Verified apps")
        assertTrue(app.waitFor("Demo Player"))
        // Verified apps leaves Radio Waves out.
        assertFalse(app.shows("Radio Waves"))
        app.click("Search")
        app.click("Search apps and stores")
        app.type("living")
        // The rail's Search entry also matches, so last picks the later clickable with that text.
        app.click("Search", last = true)
        assertTrue(app.waitFor("Living Room Apps"))
    }

    @Test
    fun appDetailShowsPillsAndAlternativesAndSavesAndReports() = AppDriver().use { app ->
        app.home()
        app.click("Demo Player")
        // The detail page shows alternatives from the same category and the version.
        assertTrue(app.waitFor("Similar in movies"))
        assertTrue(app.shows("1.2"))
        app.click("☆ Save")
        assertTrue(app.waitFor("★ Saved"))
        app.click("Report")
        app.settle(1000)
        // Exactly one report is recorded, with the listing id and its reason.
        assertEquals(listOf("a-player" to "user_report"), app.stub.reports)
    }

    @Test
    fun installPicksTheDeviceSplitsShowsTheBadgeAndDeletesTheApk() = AppDriver().use { app ->
        ShadowBuild.setSupportedAbis(arrayOf("x86_64"))
        shadowOf(app.activity.packageManager).setCanRequestPackageInstalls(true)
        DeviceInstallSession.parts.clear()
        // hold keeps the commit from reporting, so the task waits for the user and the Downloads
        // rail item reads "Downloads Downloads 1": icon description, label and a count of 1.
        DeviceInstallSession.hold = true
        app.home()
        app.click("Radio Waves")
        app.click("Install")
        assertTrue(app.waitFor("Confirm on screen"))
        assertEquals("Downloads Downloads 1", app.itemText("Downloads"))
        // Delivers the held status, then clears hold for later commits.
        DeviceInstallSession.confirm!!()
        DeviceInstallSession.hold = false
        assertTrue(app.waitFor("Installed"))
        assertEquals(setOf("base.apk", "split_config.x86_64.apk", "split_config.xhdpi.apk", "split_config.en.apk"), DeviceInstallSession.parts.toSet())
        assertEquals(20L, app.activity.packageManager.getPackageInfo("org.example.radio", 0).longVersionCode)
        app.click("Downloads")
        assertTrue(app.waitFor("Radio Waves"))
        // Downloaded APKs are deleted once installed, leaving the downloads cache empty.
        assertEquals(emptyList<String>(), File(app.activity.cacheDir, "downloads").list().orEmpty().toList())
    }

    @Test
    fun myAppsFindsUpdatesAndIgnoresLaunchesAndUninstalls() = AppDriver().use { app ->
        val pkg = "org.example.player"
        val pm = shadowOf(app.activity.packageManager)
        // A 0.5 build with version code 5 and a launcher activity, older than the 1.2 listing
        // offered for this package.
        pm.installPackage(PackageInfo().apply {
            packageName = pkg; versionName = "0.5"; longVersionCode = 5
            applicationInfo = ApplicationInfo().apply { packageName = pkg; sourceDir = "/missing.apk" }
        })
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        app.home()
        app.click("My apps")
        assertTrue(app.waitFor("1 update(s) available"))
        assertTrue(app.shows("Update to 1.2"))
        app.click("Open")
        // Open starts the package's launcher activity.
        assertEquals(main, shadowOf(app.activity).nextStartedActivity.component)
        app.click("Uninstall")
        shadowOf(app.activity).nextStartedActivity.let {
            assertEquals(Intent.ACTION_DELETE, it.action)
            // Uninstall hands off to the system with ACTION_DELETE for the package URI.
            assertEquals("package:$pkg", it.dataString)
        }
        app.click("Ignore updates")
        // Ignoring updates removes the only pending one.
        assertTrue(app.waitFor("Everything is up to date"))
    }

    @Test
    fun settingsKeepApkHideIncompatibleAndTurnSharingOff() = AppDriver().use { app ->
        shadowOf(app.activity.packageManager).setCanRequestPackageInstalls(true)
        app.home()
        app.click("Settings")
        // Sharing starts off because home() chose ads.
        assertTrue(app.waitFor("Off. Turn on to use the app without ads."))
        // Flips two settings whose effects are checked below: Arm Arcade hidden as incompatible,
        // and the APK kept in the downloads cache.
        app.click("Off")
        app.settle(500)
        app.click("✓ On")
        app.settle(500)
        app.click("Public store")
        assertTrue(app.waitFor("Demo Player"))
        app.settle(1000)
        assertFalse(app.shows("Arm Arcade"))
        app.click("Demo Player")
        app.click("Install")
        assertTrue(app.waitFor("Installed"))
        // With keeping on, exactly one file stays after the install.
        assertEquals(1, File(app.activity.cacheDir, "downloads").list()!!.size)
        app.click("Settings")
        // Turning sharing on goes through the consent screen again; turning it off brings back the
        // Off text.
        app.click("Turn on")
        app.click("I agree, keep the app free")
        app.click("Settings")
        app.click("Turn off")
        assertTrue(app.waitFor("Off. Turn on to use the app without ads."))
    }

    @Test
    fun deepLinksOpenAnAppAndResolveAndSaveAStore() = AppDriver().use { app ->
        app.home()
        // newIntent goes through onNewIntent, so a store link resolves and opens while the app is
        // already showing.
        app.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("linkapp://store/123456")))
        assertTrue(app.waitFor("Living Room Apps"))
        assertTrue(app.waitFor("Radio Waves"))
        app.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("linkapp://app/a-cartoons")))
        // The app link opens the detail page straight away.
        assertTrue(app.waitFor("Kids  ·  Version 3.1"))
        app.click("My stores")
        // A store opened by link is saved, so it is listed under My stores.
        assertTrue(app.waitFor("Living Room Apps"))
    }
}
