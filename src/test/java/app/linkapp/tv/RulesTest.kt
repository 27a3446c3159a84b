/*
 * Runs the pure rule objects under Robolectric and checks each against hand-worked inputs: split
 * choice, update matching, compatibility text, store-code normalizing, the recent and favorite
 * lists, bundle detection and mirrored downloads. The download test starts StubBackend on port
 * 8788 and reads the APK the build writes to target/stub-apks, so that file must exist before the
 * test runs.
 */
package app.linkapp.tv

import app.linkapp.tv.core.Compatibility
import app.linkapp.tv.core.DeviceProfile
import app.linkapp.tv.core.Hashing
import app.linkapp.tv.core.InstalledInfo
import app.linkapp.tv.core.RemoteVersion
import app.linkapp.tv.core.SplitSelector
import app.linkapp.tv.core.StoreCode
import app.linkapp.tv.core.UpdateMatcher
import app.linkapp.tv.data.LocalStore
import app.linkapp.tv.install.DownloadException
import app.linkapp.tv.install.Downloader
import app.linkapp.tv.install.Installer
import app.linkapp.tv.stubs.StubBackend
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The rules the install, store and update jobs rest on, without the UI. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * The ABI list is in priority order, so x86 outranks arm64-v8a. At 280 dpi the device falls
     * between hdpi (240) and xhdpi (320).
     */
    private val tv = DeviceProfile(sdk = 28, abis = listOf("x86", "arm64-v8a"), densityDpi = 280, languages = listOf("fr-CA"))

    @Test
    fun splitsFollowAbiPriorityNearestDensityAtOrAboveAndDeviceLanguages() {
        val names = listOf("base-master.apk", "split_config.arm64_v8a.apk", "split_config.x86.apk", "split_config.hdpi.apk",
            "split_config.xhdpi.apk", "split_config.xxhdpi.apk", "split_config.de.apk", "split_config.fr.apk", "notes.txt")
        // x86 wins by ABI priority, xhdpi is the nearest density at or above 280, and fr comes
        // from fr-CA. The de split and notes.txt are dropped.
        assertEquals(listOf("base-master.apk", "split_config.x86.apk", "split_config.xhdpi.apk", "split_config.fr.apk"),
            SplitSelector.select(names, tv))
        // Nothing at or above 700 dpi, so the nearest below; no ABI split matches mips; no languages means English.
        val big = DeviceProfile(28, listOf("mips"), 700, emptyList())
        // At 700 dpi xxhdpi (480) is the highest bucket offered. The x86 split is dropped because
        // the device lists only mips.
        assertEquals(listOf("base.apk", "split_config.xxhdpi.apk", "split_config.en.apk"),
            SplitSelector.select(listOf("base.apk", "split_config.x86.apk", "split_config.xhdpi.apk", "split_config.xxhdpi.apk",
                "split_config.en.apk", "split_config.fr.apk"), big))
    }

    @Test
    fun updatesKeepTheHighestNewerVersionOfTheSameSignerAndSkipIgnored() {
        val installed = listOf(InstalledInfo("a", 5, "AB:CD"), InstalledInfo("b", 5, "aa"), InstalledInfo("c", 5, null), InstalledInfo("d", 5, null))
        val remote = listOf(RemoteVersion("a6", "a", 6, "abcd"), RemoteVersion("a7", "a", 7, null), RemoteVersion("b9", "b", 9, "bb"),
            RemoteVersion("c4", "c", 4, null), RemoteVersion("d9", "d", 9, null), RemoteVersion("e1", "e", 1, null))
        // For package a, a7 (version 7) beats a6, and its null signer still matches AB:CD. b9 is
        // dropped because signer bb differs from aa. c4 is older than the installed version, d is
        // ignored, and e is not installed.
        assertEquals(listOf("a7"), UpdateMatcher.updatesFor(installed, remote, ignored = setOf("d")).map { it.id })
    }

    @Test
    fun compatibilityNamesTheAndroidVersionOrTheAbisThatAreMissing() {
        // A minimum SDK of 31 is above the device's 28, and API 31 is Android 12.
        assertEquals("Android 12+", Compatibility.incompatibilityReason(31, emptyList(), tv))
        // None of the app's ABIs is in the device list, so the reason joins them with a slash.
        assertEquals("mips/mips64 only", Compatibility.incompatibilityReason(21, listOf("mips", "mips64"), tv))
        // A null SDK is not a reason, and one shared ABI is enough.
        assertNull(Compatibility.incompatibilityReason(null, listOf("mips", "arm64-v8a"), tv))
    }

    @Test
    fun storeCodesAreDigitsOfThreeToTwelveOrSlugs() {
        // Surrounding spaces are trimmed before the digit check.
        assertEquals("4242", StoreCode.normalize(" 4242 "))
        assertNull(StoreCode.normalize("12"))
        assertNull(StoreCode.normalize("1234567890123"))
        // The slug is lowercased, and each run of spaces or underscores becomes one hyphen.
        assertEquals("my-living-room", StoreCode.normalize("My  Living_Room"))
        // A slug may not start or end with a hyphen.
        assertNull(StoreCode.normalize("-bad-"))
    }

    @Test
    fun recentCodesPutTheLatestFirstOnceAndKeepEightWhileTogglesAddAndRemove() = runBlocking {
        val local = LocalStore(RuntimeEnvironment.getApplication())
        (1..9).forEach { local.addRecentCode("code$it") }
        local.addRecentCode("code5")
        // Re-adding code5 moves it to the front without a duplicate. The cap of eight then drops
        // the oldest code, code1.
        assertEquals(listOf("code5", "code9", "code8", "code7", "code6", "code4", "code3", "code2"), local.recentCodes.first())
        // Toggling a twice removes it again, so only b stays.
        local.toggleFavorite("a"); local.toggleFavorite("b"); local.toggleFavorite("a")
        assertEquals(setOf("b"), local.favorites.first())
    }

    @Test
    fun bundlesAreKnownByExtensionOrByApksInsideAZipWithoutManifest() {
        val dir = Files.createTempDirectory("bundle").toFile()
        fun zip(name: String, vararg entries: String) = File(dir, name).also { f ->
            ZipOutputStream(f.outputStream()).use { z -> entries.forEach { z.putNextEntry(ZipEntry(it)); z.closeEntry() } }
        }
        assertTrue(Installer.isBundle(zip("pack.zip", "base.apk", "split_config.en.apk")))
        // A manifest at the root marks an ordinary zipped app even though it holds an .apk entry.
        assertFalse(Installer.isBundle(zip("app.zip", "AndroidManifest.xml", "assets/x.apk")))
        // The .apk extension takes precedence over an inner base.apk.
        assertFalse(Installer.isBundle(zip("pack.apk", "base.apk")))
        // A file that is not a zip gives false rather than an exception.
        assertFalse(Installer.isBundle(File(dir, "broken.bin").apply { writeText("not a zip") }))
    }

    @Test
    fun downloadsFailOverToTheNextMirrorAndRejectAChangedFile() = runBlocking {
        // The port must match the one in the URLs below.
        val stub = StubBackend(8788)
        // The finally block stops the server, so the port is freed even when an assertion fails.
        try {
            val apk = File("target/stub-apks/org.example.player.apk")
            val sha = Hashing.sha256(apk)
            // The stale bytes check that an existing target is overwritten, not appended to.
            val target = File(Files.createTempDirectory("dl").toFile(), "p.apk").apply { writeText("stale partial bytes") }
            val downloader = Downloader(OkHttpClient())
            var progress = 0L
            // The first mirror answers 404, so the download must fall over to the second one.
            val urls = listOf("http://localhost:8788/apks/missing.apk", "http://localhost:8788/apks/org.example.player.apk")
            downloader.download(urls, target, sha) { done, _ -> progress = done }
            assertArrayEquals(apk.readBytes(), target.readBytes())
            // The last progress callback reports the full file length.
            assertEquals(apk.length(), progress)
            val failure = runCatching { downloader.download(urls.takeLast(1), target, "00" + sha.drop(2)) { _, _ -> } }.exceptionOrNull()
            assertTrue(failure is DownloadException && "hash mismatch" in failure.message.orEmpty())
            // A file that fails the hash check is deleted rather than left in place.
            assertFalse(target.exists())
        } finally { stub.stop() }
    }
}
