/*
 * Tests APK checking. openAndReport calls QuanoroViewModel.openLocal, polls the main looper until
 * a report appears, and checks that the model switched to the check tab. The other tests call
 * SplitPackages, AndroidManifestLite, AbiCompat and ApkAnalyzer directly on packages built with
 * aapt by TestSupport. Robolectric's default device (armeabi-v7a, mdpi, English) decides which
 * splits are chosen, unless a test overrides the ABIs and qualifiers.
 */
package ru.quanoro.installer.analyze

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Build
import android.os.Environment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.util.ReflectionHelpers
import ru.quanoro.installer.QuanoroViewModel
import ru.quanoro.installer.TestSupport
import ru.quanoro.installer.TestSupport.apkBytes
import ru.quanoro.installer.TestSupport.app
import ru.quanoro.installer.TestSupport.local
import ru.quanoro.installer.TestSupport.zip

/** J9 and J10: a file opened from the Files tab is checked and its report shown; the rules under it. */
@RunWith(RobolectricTestRunner::class)
class AnalyzeTest {
    private fun openAndReport(file: File): ApkReport {
        val model = QuanoroViewModel(app)
        model.openLocal(file)
        TestSupport.await { model.ui.value.report != null }
        // Opening a file switches to tab 2, the Проверка tab.
        assertEquals(2, model.ui.value.tab)
        return model.ui.value.report!!
    }

    /**
     * Every split entry below reuses these bytes, so only the entry names can decide which splits
     * are chosen.
     */
    private val split = apkBytes("com.example.game.split")

    @Test
    fun plainApkGetsItsReport() {
        // The aapt helper always writes targetSdkVersion 34, which is why 34 is expected below
        // without being passed.
        val r = openAndReport(local("game.apk", apkBytes("com.example.game", 7, 21, listOf("armeabi-v7a", "arm64-v8a"))))
        assertEquals("com.example.game", r.packageName)
        assertEquals(7L, r.versionCode)
        assertEquals(21, r.minSdk)
        assertEquals(34, r.targetSdk)
        assertEquals(setOf("armeabi-v7a", "arm64-v8a"), r.abis.toSet())
        assertEquals("APK", r.kindLabel)
        assertEquals("Файл целый, можно устанавливать", r.headline.shortMessage)
        assertTrue(r.canInstall)
    }

    @Test
    fun apksBundleGetsThePartsForThisPhone() {
        val r = openAndReport(local("game.apks", zip(linkedMapOf(
            "base.apk" to apkBytes("com.example.game", 3),
            "split_config.arm64_v8a.apk" to split, "split_config.armeabi_v7a.apk" to split,
            "split_config.xxhdpi.apk" to split, "split_config.mdpi.apk" to split,
            "split_config.en.apk" to split, "split_config.fr.apk" to split,
        ))))
        // Robolectric's phone: armeabi-v7a, mdpi, English.
        assertEquals(listOf("0_base.apk", "1_split_config.armeabi_v7a.apk", "2_split_config.mdpi.apk", "3_split_config.en.apk"),
            r.installParts.map { it.sessionName })
        // "4 ч." counts the four parts chosen for this phone, not the seven entries in the bundle.
        assertEquals("APKS · 4 ч.", r.kindLabel)
        assertEquals("com.example.game", r.packageName)
        // The ABI list comes only from the chosen ABI split, so arm64-v8a is not listed.
        assertEquals(listOf("armeabi-v7a"), r.abis)
        assertTrue(r.canInstall)
    }

    @Test
    fun xapkListsObbFromNamesAndManifest() {
        // One OBB exists as a real entry under Android/obb. The other is only named in
        // manifest.json's expansions. Both are listed by bare file name, with the folder stripped.
        val r = openAndReport(local("game.xapk", zip(linkedMapOf(
            "com.example.game.apk" to apkBytes("com.example.game"),
            "Android/obb/com.example.game/main.3.com.example.game.obb" to ByteArray(10),
            "manifest.json" to """{"expansions":[{"file":"extra/patch.3.com.example.game.obb"}]}""".toByteArray(),
        ))))
        // Only the single APK counts as a part; the OBB and manifest.json do not.
        assertEquals("XAPK · 1 ч.", r.kindLabel)
        assertEquals(listOf("main.3.com.example.game.obb", "patch.3.com.example.game.obb"), r.obb.map { it.fileName })
    }

    @Test
    fun kindAndPackageNames() {
        // Extensions match regardless of case, as "A.XAPK" shows.
        assertEquals(PackageKind.Xapk, SplitPackages.kindOf("A.XAPK"))
        assertEquals(PackageKind.Apks, SplitPackages.kindOf("a.apks"))
        assertEquals(PackageKind.Apkm, SplitPackages.kindOf("a.apkm"))
        assertEquals(PackageKind.Apk, SplitPackages.kindOf("a.apk"))
        listOf("a.apk", "b.APKS", "c.xapk", "d.apkm").forEach { assertTrue(it, SplitPackages.isPackageFile(it)) }
        // Partial-download names ending in .part or .part.meta are not package files, even though
        // they contain ".apk".
        listOf("a.apk.part", "a.apk.part.meta", "main.obb", "x.zip").forEach { assertFalse(it, SplitPackages.isPackageFile(it)) }
    }

    @Test
    @Config(qualifiers = "ru-xxhdpi")
    fun splitChoiceFollowsAbiOrderNearestDensityAndLanguage() {
        // The phone now prefers 64-bit and also runs 32-bit. The qualifiers make Russian the
        // language and xxhdpi the density.
        ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_ABIS", arrayOf("arm64-v8a", "armeabi-v7a"))
        val bundle = local("g.apks", zip(linkedMapOf(
            "base.apk" to apkBytes("com.example.g"),
            "split_config.armeabi_v7a.apk" to split, "split_config.arm64_v8a.apk" to split, "split_config.x86.apk" to split,
            "split_config.mdpi.apk" to split, "split_config.xhdpi.apk" to split, "split_config.xxhdpi.apk" to split,
            "split_config.nodpi.apk" to split, "split_config.ru.apk" to split, "split_config.de.apk" to split,
        )))
        // Expected: the first of the phone's ABIs that has a split (arm64-v8a, not armeabi-v7a),
        // the exact density match xxhdpi, and the ru language split. x86, the other densities and
        // de are dropped.
        val parts = SplitPackages.resolve(app, bundle).parts.map { it.entry }
        // A density-free split is kept like the base.
        assertEquals(listOf("base.apk", "split_config.nodpi.apk", "split_config.arm64_v8a.apk",
            "split_config.xxhdpi.apk", "split_config.ru.apk"), parts)
        // No split for any of the phone's ABIs: none is taken; a single nested APK is taken alone.
        val noAbi = local("h.apks", zip(linkedMapOf("base.apk" to apkBytes("com.example.h"), "split_config.x86.apk" to split)))
        assertEquals(listOf("base.apk"), SplitPackages.resolve(app, noAbi).parts.map { it.entry })
        val single = local("s.apks", zip(linkedMapOf("only.apk" to apkBytes("com.example.s"), "icon.png" to ByteArray(3))))
        // icon.png is not an APK, so only.apk is the only nested APK.
        assertEquals(listOf("only.apk"), SplitPackages.resolve(app, single).parts.map { it.entry })
    }

    @Test
    fun manifestLiteReadsBinaryManifestAndRejectsTruncatedData() {
        // generateSequence moves the stream to the manifest entry, and readBytes then reads just
        // that entry's data.
        val manifest = java.util.zip.ZipInputStream(apkBytes("com.example.lite", 12, 24).inputStream()).use { z ->
            generateSequence { z.nextEntry }.first { it.name == "AndroidManifest.xml" }
            z.readBytes()
        }
        // Fields are package, versionName ("1.12" from the helper's "1.$versionCode"),
        // versionCode, minSdk and targetSdk.
        assertEquals(AndroidManifestLite.Fields("com.example.lite", "1.12", 12L, 24, 34), AndroidManifestLite.parse(manifest))
        // A manifest cut to 40 bytes yields null rather than a partial result.
        assertNull(AndroidManifestLite.parse(manifest.copyOf(40)))
        // Bytes that are not a binary manifest also yield null.
        assertNull(AndroidManifestLite.parse(ByteArray(64) { 7 }))
    }

    @Test
    fun abiMismatchMessages() {
        // only32 lists armeabi-v7a in its second list and only64 lists arm64-v8a in its third. The
        // label string reappears in the detail text at the end of this test.
        val only32 = AbiCompat.Snapshot(listOf("armeabi-v7a"), listOf("armeabi-v7a"), emptyList(), "32-бит")
        val only64 = AbiCompat.Snapshot(listOf("arm64-v8a"), emptyList(), listOf("arm64-v8a"), "64-бит")
        // A file with no native libraries never mismatches.
        assertNull(AbiCompat.mismatch(emptyList(), only32))
        // One supported ABI in the file is enough; the extra x86 does not matter.
        assertNull(AbiCompat.mismatch(listOf("x86", "armeabi-v7a"), only32))
        // The short message names the bitness the file needs and the phone lacks.
        assertEquals("Ваше устройство не поддерживает архитектуру 64-бит", AbiCompat.mismatch(listOf("arm64-v8a"), only32)!!.shortMessage)
        assertEquals("Ваше устройство не поддерживает архитектуру 32-бит", AbiCompat.mismatch(listOf("x86"), only64)!!.shortMessage)
        // The file carries both 32-bit and 64-bit ABIs, yet the phone supports neither of them, so
        // a generic message is used. The detail lists the file's bitnesses and the phone's label.
        val mixed = AbiCompat.mismatch(listOf("x86", "x86_64"), only64)!!
        assertEquals("Этот APK не для вашего процессора", mixed.shortMessage)
        assertEquals("В файле: 32-бит, 64-бит. Телефон ставит: 64-бит.", mixed.detail)
    }

    @Test
    fun analyzerIssues() {
        // Pairs each issue's severity with its short message, in the analyzer's order.
        fun shorts(f: File) = ApkAnalyzer.analyze(app, f).issues.map { it.severity to it.shortMessage }
        val block = Issue.Severity.Block
        // An empty file gets two blocking issues: one for being empty and one for not being a
        // valid APK.
        assertEquals(listOf(block to "Файл пустой", block to "Файл битый или не является APK"), shorts(local("e.apk", ByteArray(0))))
        // 300 non-zip bytes get only the second of those issues.
        assertEquals(listOf(block to "Файл битый или не является APK"), shorts(local("b.apk", ByteArray(300) { 3 })))
        // A minSdk of 99 is above the emulated Android version, so the install is blocked.
        assertEquals(listOf(block to "Ваша версия Android ниже"), shorts(local("n.apk", apkBytes("com.example.n", 1, 99))))

        // A newer version installed is only a warning: the file stays installable.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            // Installed version 9 is newer than the file's version 5.
            packageName = "com.example.old"; longVersionCode = 9
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.old" }
        })
        val old = ApkAnalyzer.analyze(app, local("o.apk", apkBytes("com.example.old", 5)))
        // The warning comes first and becomes the headline; an Ok issue follows it.
        assertEquals(listOf(Issue.Severity.Warn, Issue.Severity.Ok), old.issues.map { it.severity })
        assertEquals("У вас уже установлена более свежая версия приложения.", old.headline.shortMessage)
        assertTrue(old.canInstall)

        // 10 MB free of a 1 GB disk is below the 80 MB reserve an install needs.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 262144, 2560, 2560)
        // A valid APK on a nearly full disk gets this single block.
        assertEquals(listOf(block to "Мало места"), shorts(local("s.apk", apkBytes("com.example.s"))))
    }
}
