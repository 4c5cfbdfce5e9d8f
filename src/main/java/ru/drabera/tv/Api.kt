/*
 * Wraps all traffic to the fixed server: open builds a connection with shared headers, call sends
 * JSON and parses the reply, and download streams a file to disk with progress. Both run on the IO
 * dispatcher, turn status 400 and above into ApiError using the body's "detail" field when
 * present, and disconnect in finally. token and lang are global state read when each connection
 * opens, so changes affect later requests only. Until init runs, the device header is empty and
 * the user agent lacks model and Android version.
 */
package ru.drabera.tv

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object Api {
    const val APP_VERSION = "1.0.6"
    const val BASE = "https://limbo-play.ru"
    /** The server in use: BASE unless the JVM property limbo.base names another (the stand-in). */
    private val base: String get() = System.getProperty("limbo.base") ?: BASE

    var token: String? = null
    private var deviceId = ""
    private var userAgent = "LimboTV/$APP_VERSION"
    var lang: String = "ru"

    val model: String get() = (Build.MANUFACTURER + " " + Build.MODEL).trim()

    fun init(ctx: Context) {
        val devId = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
        // The device header is the lowercase hex SHA-256 of "limbo-tv:" plus ANDROID_ID, always 64
        // characters, since "%02x" prints each byte, negative ones included, as two digits.
        deviceId = MessageDigest.getInstance("SHA-256")
            .digest(("limbo-tv:$devId").toByteArray())
            .joinToString("") { "%02x".format(it) }
        userAgent = "LimboTV/$APP_VERSION ($model; Android ${Build.VERSION.RELEASE})"
        lang = "ru"
    }

    /** Полный URL для относительных путей. */
    fun abs(path: String?): String? {
        // Null, empty or whitespace paths give null rather than the bare base URL.
        if (path.isNullOrBlank()) return null
        // Prefix check covers both http and https; otherwise "img/a.png" becomes BASE +
        // "/img/a.png".
        if (path.startsWith("http")) return path
        val rel = if (path.startsWith("/")) path else "/$path"
        return "$base$rel"
    }

    private fun open(path: String, method: String): HttpURLConnection =
        (URL("$base$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15000
            readTimeout = 30000
            setRequestProperty("User-Agent", userAgent)
            setRequestProperty("X-Limbo-Device", deviceId)
            setRequestProperty("X-Limbo-Lang", lang)
            setRequestProperty("Accept", "application/json")
            // The Bearer header is sent only while token is non-null.
            token?.let { setRequestProperty("Authorization", "Bearer $it") }
        }

    /** JSON-запрос: возвращает распарсенное тело, на ошибке кидает ApiError. */
    suspend fun call(method: String, path: String, body: JSONObject? = null): JSONObject =
        withContext(Dispatchers.IO) {
            val conn = open(path, method)
            try {
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
                val code = conn.responseCode
                // errorStream can be null, in which case the body is treated as empty.
                val stream = if (code >= 400) conn.errorStream else conn.inputStream
                val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                if (code >= 400) {
                    // runCatching absorbs non-JSON error bodies; a missing or blank detail falls
                    // back to the localized status message.
                    val detail = runCatching { JSONObject(text).optString("detail") }.getOrNull()
                    throw ApiError(
                        detail?.takeIf { it.isNotBlank() } ?: tr("Ошибка сервера ($code)", "Server error ($code)"),
                        code,
                    )
                }
                // An empty success body yields an empty object instead of a parse error.
                return@withContext if (text.isBlank()) JSONObject() else JSONObject(text)
            } finally {
                conn.disconnect()
            }
        }

    /**
     * Скачивает в out через временный .part-файл, читая до конца. При неполной
     * загрузке бросает ApiError.
     */
    suspend fun download(path: String, out: File, progress: (Float) -> Unit): Boolean =
        withContext(Dispatchers.IO) {
            // Read timeout raised from call's 30 seconds to 120 seconds for large bodies.
            val conn = open(path, "GET").apply { readTimeout = 120000 }
            try {
                val code = conn.responseCode
                if (code >= 400) {
                    val text = conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                    val detail = runCatching { JSONObject(text).optString("detail") }.getOrNull()
                    throw ApiError(detail?.takeIf { it.isNotBlank() } ?: tr("Не удалось скачать ($code)", "Download failed ($code)"), code)
                }
                // Unknown length (-1) and zero both become -1, which turns off progress reports
                // and the completeness check.
                val total = conn.contentLengthLong.takeIf { it > 0 } ?: -1L
                out.parentFile?.mkdirs()
                val part = File(out.path + ".part")
                var done = 0L
                conn.inputStream.use { input ->
                    FileOutputStream(part).use { output ->
                        val buf = ByteArray(256 * 1024)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            output.write(buf, 0, n)
                            done += n
                            // For example, 262144 of 1048576 bytes reports 0.25.
                            if (total > 0) progress(done.toFloat() / total)
                        }
                    }
                }
                // Checked only when the length was known; code 0 marks a failure not tied to an
                // HTTP status.
                if (total > 0 && done != total) {
                    throw ApiError(tr("Загрузка прервалась", "Download interrupted"), 0)
                }
                // out is replaced only after the whole body is in the .part file, and renameTo's
                // result becomes the function's Boolean result.
                if (out.exists()) out.delete()
                part.renameTo(out)
            } finally {
                conn.disconnect()
            }
        }
}

/** Chooses the Russian text when Api.lang is "ru", otherwise English. */
fun tr(ru: String, en: String): String = if (Api.lang == "ru") ru else en
