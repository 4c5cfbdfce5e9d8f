/*
 * Self-update for the launcher. check reads version.json through Api.call and returns a TvUpdate
 * only when it is newer than the installed version code and has a URL. download fetches into a
 * fixed cache file and compares its SHA-256 hex with the expected value, deleting the file and
 * throwing ApiError when they differ.
 */
package ru.drabera.tv

import android.content.Context
import android.os.Build
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/**
 * Обновление самого лаунчера. Лаунчер читает `version.json` с сервера,
 * проверяет версию, скачивает APK и сверяет sha256.
 */
object Updater {
    const val INFO = "/storage/launcher/tv/version.json"

    @Suppress("DEPRECATION")
    fun currentCode(ctx: Context): Long =
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).let {
            // API 28 added the long version code; older systems only expose the deprecated int
            // field, hence the suppression.
            if (Build.VERSION.SDK_INT >= 28) it.longVersionCode else it.versionCode.toLong()
        }

    /** Есть ли свежее обновление на сервере. Любая ошибка (нет файла/сети) → null (тихо). */
    suspend fun check(ctx: Context): TvUpdate? = try {
        // A non-object reply fails to parse and, like any other error, returns null. Missing
        // fields read as 0 or "", so a version code of 0 is never newer.
        val j = Api.call("GET", INFO)
        val u = TvUpdate(j.optLong("versionCode"), j.optString("versionName"),
            j.optString("url"), j.optString("sha256").lowercase(), j.optLong("size"))
        if (u.code > currentCode(ctx) && u.url.isNotBlank()) u else null
    } catch (e: Throwable) { null }

    /** Скачать APK обновления через Api.download (с прогрессом) и сверить sha256. */
    suspend fun download(ctx: Context, u: TvUpdate, progress: (Float) -> Unit): File {
        // The same path is reused and overwritten by each download.
        val f = File(ctx.cacheDir, "apk/limbo_update.apk")
        Api.download(u.url, f, progress)
        // An empty sha256 from the server skips verification.
        if (u.sha256.isNotBlank() && sha256(f) != u.sha256) {
            f.delete()
            throw ApiError(tr("Файл обновления повреждён, попробуйте ещё раз",
                              "The update file is damaged, try again"), 0)
        }
        return f
    }

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        // Reads in 256 KiB chunks, so the APK is never held whole in memory.
        FileInputStream(f).use { i -> val b = ByteArray(256 * 1024); while (true) { val n = i.read(b); if (n < 0) break; md.update(b, 0, n) } }
        // Each byte becomes two lowercase hex digits (byte -1 becomes "ff"), giving a 64-character
        // string.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
