/*
 * Wraps three blocking HTTP calls to the store backend on a shared OkHttpClient: reading a file's
 * checksum by id, reading the installer update config for a version code, and posting a JSON
 * report. Each call sends the same Accept and User-Agent headers and runs synchronously inside
 * use, so the response is closed on every return path. A non-2xx status, a missing body or a
 * "success" flag that is not true all count as failure, giving null or false. Checksums pass
 * through normalizeSha, so callers get either 64 lowercase hex characters or nothing.
 */
package ru.quanoro.installer.download

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class QuanoroApi(private val http: OkHttpClient) {

    /** Читает sha256 файла по id. */
    fun sha256ById(id: Int): String? {
        val req = Request.Builder()
            .url("$BASE/api/mobile/apk/$id")
            .header("Accept", "application/json")
            .header("User-Agent", USER_AGENT)
            .build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return null
            val body = resp.body?.string() ?: return null
            val json = JSONObject(body)
            if (!json.optBoolean("success", false)) return null
            // An explicit JSON null for sha256 gives null here, before normalisation runs.
            if (json.isNull("sha256")) return null
            return normalizeSha(json.optString("sha256"))
        }
    }

    /**
     * Returns null only when the request itself fails. Otherwise it always returns a config, and
     * its update is set only when required is true, url is non-blank and apk_id is positive. For
     * example, {"update":{"required":true,"url":"","apk_id":5}} yields InstallerConfig(null).
     */
    fun installerConfig(versionCode: Int): InstallerConfig? {
        val req = Request.Builder()
            .url("$BASE/api/mobile/installer?version_code=$versionCode")
            .header("Accept", "application/json")
            .header("User-Agent", USER_AGENT)
            .build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return null
            val body = resp.body?.string() ?: return null
            val json = JSONObject(body)
            if (!json.optBoolean("success", false)) return null
            val data = json.optJSONObject("update")
            val required = data?.optBoolean("required") == true
            val url = data?.optString("url").orEmpty()
            // optInt gives 0 when apk_id is missing or not numeric, so such an entry fails the
            // apkId > 0 test.
            val apkId = data?.optInt("apk_id") ?: 0
            // The data != null term lets the compiler smart-cast data inside the branch.
            val update = if (required && url.isNotBlank() && apkId > 0 && data != null) {
                InstallerUpdate(
                    required = true,
                    versionCode = data.optInt("version_code"),
                    apkId = apkId.toString(),
                    url = url,
                    sha256 = normalizeSha(data.optString("sha256")) ?: "",
                    title = data.optString("title").ifBlank { "QUANORO" },
                    message = data.optString("message").ifBlank { "Вышла новая версия приложения. Обновите, чтобы продолжить." },
                )
            } else null
            return InstallerConfig(update)
        }
    }

    /**
     * The payload is sent as UTF-8 JSON. The result is true only for a 2xx response whose body has
     * success set to true.
     */
    fun sendReport(payload: JSONObject): Boolean {
        val req = Request.Builder()
            .url("$BASE/api/mobile/installer/reports")
            .header("Accept", "application/json")
            .header("User-Agent", USER_AGENT)
            .post(payload.toString().toRequestBody(JSON))
            .build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return false
            val body = resp.body?.string() ?: return false
            return JSONObject(body).optBoolean("success", false)
        }
    }

    companion object {
        /** The store API; the system property `quanoro.api.base` points it elsewhere (a local stand-in). */
        val BASE: String get() = System.getProperty("quanoro.api.base") ?: "https://store-api.example"
        const val HOME = "https://store-api.example/"
        const val USER_AGENT = "QuanoroInstaller/1.0"
        private val JSON = "application/json; charset=utf-8".toMediaType()

        /** Принимает sha256 только в виде ровно 64 hex-символов, иначе null. */
        fun normalizeSha(raw: String?): String? {
            val s = raw?.trim()?.lowercase().orEmpty()
            return if (s.length == 64 && s.all { it in '0'..'9' || it in 'a'..'f' }) s else null
        }
    }
}
