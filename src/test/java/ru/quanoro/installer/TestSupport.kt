package ru.quanoro.installer

import android.content.Intent
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import store.StoreStub

/** Test helpers: the app, the store stand-in on this machine, package files made with Debian's aapt. */
object TestSupport {
    val app: QuanoroApp get() = ApplicationProvider.getApplicationContext()

    /** Starts the store stand-in on a free local port over a new folder and points QuanoroApi at it. */
    fun startStore(bytesPerSecond: Long = 0): Pair<StoreStub, File> {
        val folder = Files.createTempDirectory("store").toFile()
        val stub = StoreStub(folder.toPath(), 0, bytesPerSecond)
        System.setProperty("quanoro.api.base", stub.base())
        return stub to folder
    }

    /**
     * Starts [MainActivity] from [intent]. The view-model factory is a process-wide singleton that
     * keeps the first Application it saw; Robolectric makes a new one per test, so it is forgotten.
     */
    fun launch(intent: Intent): ActivityScenario<MainActivity> {
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        return ActivityScenario.launch(intent)
    }

    val launcher: Intent get() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    /** Runs the main looper until [done] holds, for at most [seconds]. */
    fun await(seconds: Int = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("condition not met in $seconds s")
    }

    /** A plain APK: a binary manifest compiled by aapt, a classes.dex, and one .so per ABI. */
    fun apkBytes(pkg: String, versionCode: Int = 1, minSdk: Int = 21, abis: List<String> = emptyList()): ByteArray {
        val dir = Files.createTempDirectory("aapt").toFile()
        val manifest = File(dir, "AndroidManifest.xml")
        manifest.writeText(
            """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$pkg"
              android:versionCode="$versionCode" android:versionName="1.$versionCode">
              <uses-sdk android:minSdkVersion="$minSdk" android:targetSdkVersion="34"/></manifest>"""
        )
        val out = File(dir, "out.apk")
        val p = ProcessBuilder("aapt", "package", "-f", "-M", manifest.path,
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.path)
            .redirectErrorStream(true).start()
        check(p.waitFor() == 0) { p.inputStream.bufferedReader().readText() }
        val entries = linkedMapOf<String, ByteArray>()
        ZipFile(out).use { z -> z.entries().toList().forEach { entries[it.name] = z.getInputStream(it).readBytes() } }
        entries["classes.dex"] = "dex\n035\u0000".toByteArray()
        abis.forEach { entries["lib/$it/libgame.so"] = ByteArray(64) { 1 } }
        return zip(entries)
    }

    fun zip(entries: Map<String, ByteArray>): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { z ->
            entries.forEach { (name, data) -> z.putNextEntry(ZipEntry(name)); z.write(data); z.closeEntry() }
        }
        return bytes.toByteArray()
    }

    /** A file in the app's own package folder, as downloads and picks leave them. */
    fun local(name: String, bytes: ByteArray): File =
        File(app.filesDir, "apks").apply { mkdirs() }.resolve(name).apply { writeBytes(bytes) }
}
