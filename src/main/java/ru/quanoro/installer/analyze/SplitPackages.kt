/*
 * Inspects a package file and builds a ResolvedPackage: which APK parts to install, any OBB files,
 * the detected ABIs and manifest metadata. resolve lists the ZIP entry names once. It then takes
 * one of three paths: a single-part plan marked unreadable, a standalone APK, or a bundle of
 * nested APKs. For a bundle, selectSplits picks parts for this device using its supported ABIs,
 * screen density and locales. The base part is copied to a temporary file in the cache directory
 * to read its metadata, and OBB entries come from both entry names and manifest.json. Only the
 * constant token and density tables are shared between calls.
 */
package ru.quanoro.installer.analyze

import android.content.Context
import android.os.Build
import java.io.File
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import kotlin.math.abs
import org.json.JSONObject

/**
 * Разбор APK/XAPK/APKS/APKM и выбор состава split-APK для установки под устройство.
 */
object SplitPackages {

  // ---- API ---------------------------------------------------------------------------------

  fun kindOf(name: String): PackageKind {
    // Matching is on the extension only, so ".apk" and any unknown name both give Apk.
    val n = name.lowercase(Locale.US)
    return when {
      n.endsWith(".xapk") -> PackageKind.Xapk
      n.endsWith(".apks") -> PackageKind.Apks
      n.endsWith(".apkm") -> PackageKind.Apkm
      else -> PackageKind.Apk
    }
  }

  fun isPackageFile(name: String): Boolean {
    val n = name.lowercase(Locale.US)
    return n.endsWith(".apk") || n.endsWith(".apks") ||
      n.endsWith(".xapk") || n.endsWith(".apkm")
  }

  /**
   * Строит план установки для файла.
   */
  @Throws(IOException::class, NoSuchAlgorithmException::class)
  fun resolve(context: Context, file: File): ResolvedPackage {
    // Null means the file is missing, too short to open, or ZipFile threw on it.
    val head = zipEntryNames(file)
    if (head == null) {
      // ZIP не читается: отличаем «это не ZIP» от обрезанного или повреждённого файла.
      val likelyNotApk = !looksLikeZip(file)
      // Even when the file is unreadable, the plan still points at the whole file as one part, so
      // the caller gets a plan rather than an exception.
      return ResolvedPackage(
        kind = kindOf(file.name),
        parts = listOf(InstallPart(sessionName = "app.apk", size = file.length(), file = file)),
        obb = emptyList(),
        zipOk = false,
        zipError = if (likelyNotApk)
          "Это не APK, XAPK и не ZIP. Откройте пакет игры."
        else
          "Не удалось прочитать ZIP/APK. Файл обрезан или повреждён.",
        abis = emptyList(),
      )
    }

    // Обычный APK — в нём есть AndroidManifest.xml AND classes*.dex.
    val hasTopApk = head.contains("AndroidManifest.xml") &&
      head.any { it.startsWith("classes") && it.endsWith(".dex") }
    // Directory entries end with "/" and are excluded. Nested APKs are found at any depth.
    val nestedApks = head.filter { it.endsWith(".apk", ignoreCase = true) && !it.endsWith("/") }

    // A top-level APK wins even if it also carries nested .apk entries. A ZIP with neither is
    // still treated as standalone, where packageInfoFields may find nothing.
    if (hasTopApk || nestedApks.isEmpty()) {
      // APK (или zip со вложением само-APK, но без нормальной пачки) — ставим как обычный файл.
      return resolveStandalone(context, file, head)
    }

    // XAPK/APKS/APKM — это ZIP, в котором лежат несколько .apk.
    return resolveBundle(context, file, head, nestedApks)
  }

  // ---- внутренности ------------------------------------------------------------------------

  @Throws(IOException::class, NoSuchAlgorithmException::class)
  private fun resolveStandalone(context: Context, file: File, zipEntries: List<String>): ResolvedPackage {
    val abis = abisFromNames(zipEntries)
    val pkg = packageInfoFields(context, file)
    return ResolvedPackage(
      kind = PackageKind.Apk,
      parts = listOf(InstallPart(sessionName = "app.apk", size = file.length(), file = file)),
      obb = emptyList(),
      zipOk = zipEntries.isNotEmpty(),
      zipError = if (zipEntries.isEmpty()) "В архиве нет файлов." else null,
      abis = abis,
      packageName = pkg?.packageName,
      versionName = pkg?.versionName,
      versionCode = pkg?.versionCode,
      minSdk = pkg?.minSdk,
      targetSdk = pkg?.targetSdk,
      certSha256 = pkg?.certSha256,
    )
  }

  @Throws(IOException::class)
  private fun resolveBundle(
    context: Context,
    file: File,
    zipEntries: List<String>,
    nestedApks: List<String>,
  ): ResolvedPackage {
    // The chosen entries come in base, ABI, density, language order, and the index of each in this
    // list becomes its session-name prefix.
    val chosen = selectSplits(nestedApks, context)

    // Размеры и zip-координаты для записи.
    val parts = ZipFile(file).use { zip ->
      chosen.mapIndexed { index, entryName ->
        val entry = zip.getEntry(entryName)
        // Size is -1 when the entry cannot be found. The part keeps the archive and entry name
        // rather than extracted bytes.
        InstallPart(
          sessionName = sessionName(entryName, index),
          size = entry?.size ?: -1L,
          zip = file,
          entry = entryName,
        )
      }
    }

    // ABI берём и из имени split'а (config.arm64_v8a.apk), и из lib/ внутри самих APK.
    val abis = linkedSetOf<String>()
    // The archive is opened a second time; the linked set keeps the first-seen order and drops
    // ABIs found both by name and inside an APK.
    ZipFile(file).use { zip ->
      for (entry in chosen) {
        abiFromName(entry)?.let { abis.add(it) }
        abis.addAll(abisInsideApk(zip, entry))
      }
    }

    // If no chosen part classifies as Base, for example only ABI splits were chosen, the first
    // chosen part supplies the metadata.
    val base = chosen.firstOrNull { classify(it) == Kind.Base } ?: chosen.firstOrNull()
    // The base APK is extracted because packageInfoFields reads from a File, not from a ZIP entry.
    val baseFields = base?.let { extractAndRead(context, file, it) }
    val obbs = obbParts(file, zipEntries)

    // A bundle found behind an .apk or unknown extension is reported as Apks.
    return ResolvedPackage(
      kind = kindOf(file.name).let { if (it == PackageKind.Apk) PackageKind.Apks else it },
      parts = parts,
      obb = obbs,
      zipOk = parts.isNotEmpty(),
      zipError = if (parts.isEmpty()) "В комплекте нет APK." else null,
      abis = abis.toList(),
      packageName = baseFields?.packageName,
      versionName = baseFields?.versionName,
      versionCode = baseFields?.versionCode,
      minSdk = baseFields?.minSdk,
      targetSdk = baseFields?.targetSdk,
      certSha256 = baseFields?.certSha256,
    )
  }

  private fun selectSplits(entries: List<String>, context: Context): List<String> {
    // A lone nested APK is taken without any device filtering.
    if (entries.size == 1) return entries

    // SUPPORTED_ABIS is in the device's preference order, which decides the ABI pick below.
    val abis = Build.SUPPORTED_ABIS.toList()
    val density = context.resources.displayMetrics.densityDpi
    val langs = deviceLangs(context)

    // Each nested APK gets exactly one kind, so a name is never counted under two kinds.
    val byKind = entries.groupBy { classify(it) }

    val base = byKind[Kind.Base] ?: emptyList()
    // Все ABI-split'ы для первого поддерживаемого ABI, для которого они нашлись.
    val abiPick = abis.firstNotNullOfOrNull { pref ->
      byKind[Kind.Abi]?.filter { abiFromName(it) == pref }?.takeIf { it.isNotEmpty() }
    } ?: emptyList()

    // For example, for a 420 dpi device with xhdpi and xxhdpi splits, the distances are 100 and
    // 60, so xxhdpi is chosen.
    val densityPick = pickDensity(byKind[Kind.Density] ?: emptyList(), density)

    // A language split whose code cannot be parsed is kept rather than dropped.
    val langPick = (byKind[Kind.Lang] ?: emptyList()).filter { entry ->
      val lang = langFromName(entry) ?: return@filter true
      lang in langs || lang == ""
    }

    // If no split matched any rule, every nested APK is installed.
    return (base + abiPick + densityPick + langPick).distinct().ifEmpty { entries }
  }

  /**
   * Returns every nodpi/anydpi entry plus the single closest bucket; on equal distances
   * minByOrNull keeps the earlier entry.
   */
  private fun pickDensity(entries: List<String>, deviceDpi: Int): List<String> {
    if (entries.isEmpty()) return emptyList()
    val noDpi = entries.filter { it.lowercase(Locale.US).let { n -> "nodpi" in n || "anydpi" in n } }
    val best = entries
      .mapNotNull { entry ->
        // The last match is the longest bucket name: "hdpi" also lies inside "xxhdpi".
        DENSITY_DPI.keys.lastOrNull { it in entry.lowercase(Locale.US) }
          ?.takeIf { it != "" }
          ?.let { entry to abs((DENSITY_DPI[it] ?: deviceDpi) - deviceDpi) }
      }
      .minByOrNull { it.second }
      ?.first
    return (noDpi + listOfNotNull(best)).distinct()
  }

  /**
   * Only the four kinds that selectSplits filters on.
   */
  private enum class Kind { Base, Abi, Density, Lang }

  /**
   * The order of checks matters: an ABI token wins over a density token, which wins over a
   * language. Any other name, such as a feature split, counts as Base and is always selected.
   */
  private fun classify(path: String): Kind {
    val n = path.substringAfterLast('/').lowercase(Locale.US)
    return when {
      ABI_TOKENS.any { n.contains(it.first) } -> Kind.Abi
      DENSITY_DPI.keys.any { n.contains(it) } -> Kind.Density
      langFromName(path) != null -> Kind.Lang
      else -> Kind.Base
    }
  }

  /**
   * Only the file name is searched, and the canonical ABI of the first matching token is returned.
   */
  private fun abiFromName(path: String): String? {
    val n = path.substringAfterLast('/').lowercase(Locale.US)
    return ABI_TOKENS.firstOrNull { it.first in n }?.second
  }

  private fun langFromName(path: String): String? {
    val n = path.substringAfterLast('/').lowercase(Locale.US)
    // For example, "config.ru.apk" and "base-fr.apk" give "ru" and "fr". An optional region such
    // as "_br" or "-rbr" is skipped, so "config.pt_br.apk" gives "pt".
    val match = Regex("""(?:config[._-]|[-_])([a-z]{2})(?:[-_]r?[a-z]{2})?\.apk$""").find(n)
    val lang = match?.groupValues?.get(1) ?: return null
    // A two-letter code that lies inside any ABI token is rejected, so the file is not classified
    // as a language split.
    return if (lang in DENSITY_DPI || lang == "" || lang == "" || ABI_TOKENS.any { it.first.contains(lang) }) null
    else lang
  }

  /**
   * Every configured locale counts, by language only, so a pt-BR device matches a "pt" split.
   */
  private fun deviceLangs(context: Context): Set<String> {
    val cfg = context.resources.configuration
    val list = cfg.locales
    val out = HashSet<String>()
    for (i in 0 until list.size()) {
      out += list.get(i).language.lowercase(Locale.US)
    }
    return out
  }

  /**
   * For example, index 1 and "splits/config.arm64_v8a.apk" give "1_config.arm64_v8a.apk".
   * Characters outside the allowed set become "_" and the name is cut to 40 characters; the index
   * prefix keeps cut names distinct.
   */
  private fun sessionName(entry: String, index: Int): String {
    val base = entry.substringAfterLast('/')
    return "${index}_" + base.replace("[^A-Za-z0-9._-]".toRegex(), "_").take(40)
  }

  /**
   * Only the first two bytes are compared with a fixed signature, so a damaged file that starts
   * with them still counts as a ZIP. Any read error gives false.
   */
  private fun looksLikeZip(file: File): Boolean {
    if (!file.exists() || file.length() < 4) return false
    return try {
      file.inputStream().use { inp ->
        val head = ByteArray(2)
        // Because use is inline, this return leaves looksLikeZip itself.
        if (inp.read(head) < 2) return false
        head[0].toInt() == 0x50 && head[1].toInt() == 0x4b
      }
    } catch (_: Exception) { false }
  }

  private fun zipEntryNames(file: File): List<String>? {
    // A missing or very short file returns null without opening, just as a read failure does.
    if (!file.exists() || file.length() < 22) return null
    return try {
      ZipFile(file).use { zip -> zip.entries().toList().map { it.name } }
    } catch (_: Exception) {
      null
    }
  }

  /**
   * For example, "lib/arm64-v8a/libgame.so" yields "arm64-v8a". The set drops repeats across many
   * libraries.
   */
  private fun abisFromNames(names: List<String>): List<String> =
    names.filter { it.startsWith("lib/") && it.endsWith(".so") }
      .mapNotNull { it.split('/').takeIf { p -> p.size >= 3 }?.get(1) }
      .toSet().toList()

  /** ABI библиотек внутри вложенного APK комплекта. */
  private fun abisInsideApk(zip: ZipFile, entry: String): List<String> {
    // The nested APK is streamed through ZipInputStream, so nothing is written to disk. A missing
    // entry or any failure yields an empty list.
    val e = zip.getEntry(entry) ?: return emptyList()
    return try {
      zip.getInputStream(e).use { inp ->
        ZipInputStream(inp).use { zis ->
          val out = linkedSetOf<String>()
          var z = zis.nextEntry
          while (z != null) {
            val name = z.name
            if (name.startsWith("lib/") && name.endsWith(".so")) {
              name.split('/').takeIf { it.size >= 3 }?.get(1)?.let { out.add(it) }
            }
            z = zis.nextEntry
          }
          out.toList()
        }
      }
    } catch (_: Exception) { emptyList() }
  }

  private fun obbParts(file: File, names: List<String>): List<ObbPart> {
    // OBB берём и из имён в архиве, и из списка expansions в manifest.json.
    val direct = names.filter { it.endsWith(".obb", ignoreCase = true) }
      .map { ObbPart(it, it.substringAfterLast('/')) }
    // The first manifest.json found, at the root or in any folder, is used.
    val manifest = names.firstOrNull { it.equals("manifest.json", ignoreCase = true) || it.endsWith("/manifest.json") }
      ?: return direct

    val fromManifest: List<ObbPart> = try {
      ZipFile(file).use { zip ->
        val json = zip.getInputStream(zip.getEntry(manifest)).bufferedReader().use { it.readText() }
        val obj = JSONObject(json)
        // With no expansions array, only the OBBs found by name are returned.
        val expansions = obj.optJSONArray("expansions") ?: return@use emptyList<ObbPart>()
        buildList<ObbPart> {
          for (i in 0 until expansions.length()) {
            val item = expansions.optJSONObject(i) ?: continue
            val path = item.optString("file")
            // Manifest paths are taken as given and are not checked against the archive's entries.
            if (path.isNotBlank()) add(ObbPart(zipEntry = path, fileName = path.substringAfterLast('/')))
          }
        }
      }
    } catch (_: Exception) {
      emptyList()
    }
    // OBBs found by name come first, so they win over a manifest item with the same entry path.
    return (direct + fromManifest).distinctBy { it.zipEntry }
  }

  private fun extractAndRead(context: Context, zip: File, entry: String): PkgFields? {
    val dir = File(context.cacheDir, "inspect").apply { mkdirs() }
    // The temporary name depends only on the archive's file name, so two archives with the same
    // name use the same path.
    val temp = File(dir, "base-${zip.name.hashCode()}.apk")
    return try {
      ZipFile(zip).use { z ->
        val e = z.getEntry(entry) ?: return null
        z.getInputStream(e).use { inp -> temp.outputStream().use { out -> inp.copyTo(out) } }
      }
      packageInfoFields(context, temp)
    } catch (_: Exception) {
      null
    } finally {
      // The copy is deleted on success and on failure alike, so nothing stays in the cache.
      temp.delete()
    }
  }

  private data class PkgFields(
    val packageName: String?,
    val versionName: String?,
    val versionCode: Long?,
    val minSdk: Int?,
    val targetSdk: Int?,
    val certSha256: String?,
  )

  @Throws(IOException::class, NoSuchAlgorithmException::class)
  private fun packageInfoFields(context: Context, file: File): PkgFields? {
    /**
     * The binary manifest is read only when PackageInfo lacks a positive minSdk or a package name.
     * Otherwise fields missing from PackageInfo, such as versionName, stay null.
     */
    val piArchive = ApkAnalyzer.packageArchive(context, file)
    // Берём PackageInfo; если в нём нет имени пакета или minSdk,
    // дочитываем недостающее из бинарного манифеста.
    val needFallback = piArchive?.applicationInfo?.minSdkVersion?.takeIf { it > 0 } == null ||
      piArchive?.packageName.isNullOrBlank()
    val fallback = if (needFallback) AndroidManifestLite.readFromApk(file) else null

    val packageName = piArchive?.packageName?.takeIf { it.isNotBlank() } ?: fallback?.packageName
    val minSdk = piArchive?.applicationInfo?.minSdkVersion?.takeIf { it > 0 } ?: fallback?.minSdk
    /**
     * Null is returned only when both the package name and minSdk are missing. Version code and
     * targetSdk count only when positive, and the certificate comes only from PackageInfo.
     */
    if (packageName.isNullOrBlank() && minSdk == null) return null

    return PkgFields(
      packageName = packageName,
      versionName = piArchive?.versionName ?: fallback?.versionName,
      versionCode = piArchive?.longVersionCodeCompat()?.takeIf { it > 0L }
        ?: fallback?.versionCode,
      minSdk = minSdk,
      targetSdk = piArchive?.applicationInfo?.targetSdkVersion?.takeIf { it > 0 }
        ?: fallback?.targetSdk,
      certSha256 = piArchive?.signingCertSha256(),
    )
  }

  /**
   * Each pair maps a file-name spelling to the canonical ABI name. Longer tokens come before their
   * substrings, such as arm64 before armeabi, x86_64 before x86 and mips64 before mips, so that
   * firstOrNull matches the specific one.
   */
  private val ABI_TOKENS = listOf(
    "arm64-v8a" to "arm64-v8a",
    "arm64_v8a" to "arm64-v8a",
    "armeabi-v7a" to "armeabi-v7a",
    "armeabi_v7a" to "armeabi-v7a",
    "armeabi" to "armeabi",
    "x86_64" to "x86_64",
    "x86" to "x86",
    "mips64" to "mips64",
    "mips" to "mips",
  )

  /**
   * The keys are in ascending dpi, and each name comes after the shorter names it contains.
   * pickDensity relies on mapOf keeping this insertion order.
   */
  private val DENSITY_DPI = mapOf(
    "ldpi" to 120,
    "mdpi" to 160,
    "tvdpi" to 213,
    "hdpi" to 240,
    "xhdpi" to 320,
    "xxhdpi" to 480,
    "xxxhdpi" to 640,
  )
}
