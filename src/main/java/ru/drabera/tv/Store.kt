/*
 * Keeps the launcher's local state in the private preferences file "limbo_tv": login token,
 * username, the mapping from game id to package and version (an update's version waits under
 * new_<id> until its build is installed), the play marker and the unsent
 * play-time queue. Game packages are checked, launched and installed through PackageManager and
 * activity intents. launch writes play_gid and play_since, which Playtime.flush consumes through
 * takePlaying before it rereads and rewrites the queue with pendingSessions and savePending. For
 * installs, canInstall and openInstallPermission cover the system permission, packageInApk reads a
 * downloaded archive, and install hands the file to the system installer.
 */
package ru.drabera.tv

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import org.json.JSONArray
import java.io.File

/** Установка и запуск игр + локальный кэш. */
class Store(private val ctx: Context) {
    private val prefs = ctx.getSharedPreferences("limbo_tv", Context.MODE_PRIVATE)

    /**
     * Writing null through putString removes the key, so the getter then returns null again.
     */
    var token: String?
        get() = prefs.getString("token", null)
        set(v) = prefs.edit().putString("token", v).apply()
    /**
     * Returns an empty string when no name is stored.
     */
    var username: String
        get() = prefs.getString("username", "") ?: ""
        set(v) = prefs.edit().putString("username", v).apply()

    fun packageOf(gid: Int): String? = prefs.getString("pkg_$gid", null)
    fun versionOf(gid: Int): String? = prefs.getString("ver_$gid", null)
    fun remember(gid: Int, pkg: String, version: String) =
        prefs.edit().putString("pkg_$gid", pkg).putString("ver_$gid", version).apply()

    /** Keeps [version] of an update handed to the installer until applyUpdate sees it installed. */
    fun rememberUpdate(gid: Int, version: String) = prefs.edit().putString("new_$gid", version).apply()

    /** Stores the pending update's version once the build in apkFile(gid) is the one installed. */
    fun applyUpdate(gid: Int) {
        val version = prefs.getString("new_$gid", null) ?: return
        val apk = ctx.packageManager.getPackageArchiveInfo(apkFile(gid).path, 0) ?: return
        val now = try { ctx.packageManager.getPackageInfo(apk.packageName, 0) }
        catch (e: PackageManager.NameNotFoundException) { return }
        if (PackageInfoCompat.getLongVersionCode(now) != PackageInfoCompat.getLongVersionCode(apk)) return
        remember(gid, apk.packageName, version)
        prefs.edit().remove("new_$gid").apply()
    }

    /** Выйти с устройства: забыть всё, кроме привязки игр к пакетам. */
    fun logout() {
        // The pkg_ entries are copied before the clear. Token, username, ver_ keys, the play
        // marker and the pending queue are all erased. Every pkg_ value is written by remember as
        // a String, so the cast holds.
        val pkgs = prefs.all.filterKeys { it.startsWith("pkg_") }
        prefs.edit().clear().apply()
        val editor = prefs.edit()
        pkgs.forEach { (k, v) -> editor.putString(k, v as String) }
        editor.apply()
    }

    /** Пакеты запомненных игр, которые сейчас действительно установлены. */
    fun installedPackages(): List<String> =
        prefs.all.filterKeys { it.startsWith("pkg_") }.values
            .mapNotNull { it as? String }
            .distinct()
            .filter {
                // NameNotFoundException means the package is not installed; distinct above makes a
                // package shared by two games get checked once.
                try { ctx.packageManager.getPackageInfo(it, 0); true }
                catch (e: PackageManager.NameNotFoundException) { false }
            }

    fun isInstalled(gid: Int): Boolean {
        val pkg = packageOf(gid) ?: return false
        return try { ctx.packageManager.getPackageInfo(pkg, 0); true }
        catch (e: PackageManager.NameNotFoundException) { false }
    }

    fun launch(gid: Int): Boolean {
        val pkg = packageOf(gid) ?: return false
        val pm = ctx.packageManager
        // The TV (leanback) entry point is preferred over the ordinary launcher one. With neither,
        // false is returned and no play marker is written.
        val intent = pm.getLeanbackLaunchIntentForPackage(pkg)
            ?: pm.getLaunchIntentForPackage(pkg)
            ?: return false
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Токен запуска для игры, выданный LaunchProvider для этого пакета.
        intent.putExtra("limbo_launch", LaunchProvider.issue(ctx, pkg))
        ctx.startActivity(intent)
        // Recorded only after startActivity returns. It replaces any earlier marker that has not
        // been flushed yet.
        prefs.edit().putInt("play_gid", gid).putLong("play_since", System.currentTimeMillis()).apply()
        return true
    }

    // ── учёт времени игры (best-effort) ──
    fun takePlaying(): Pair<Int, Long>? {
        val gid = prefs.getInt("play_gid", 0); val since = prefs.getLong("play_since", 0L)
        // Zero is the default for a missing key, so game id 0 is treated as no session.
        if (gid == 0 || since == 0L) return null
        prefs.edit().remove("play_gid").remove("play_since").apply()
        return gid to since
    }
    fun pendingSessions(): JSONArray =
        try { JSONArray(prefs.getString("play_pending", "[]")) } catch (_: Throwable) { JSONArray() }
    fun savePending(a: JSONArray) = prefs.edit().putString("play_pending", a.toString()).apply()

    /**
     * One cached file per game id under cache/apk.
     */
    fun apkFile(gid: Int) = File(ctx.cacheDir, "apk/game_$gid.apk")

    /** Package-name игры в APK без установки (PM.getPackageArchiveInfo). */
    fun packageInApk(f: File): String? =
        ctx.packageManager.getPackageArchiveInfo(f.path, 0)?.packageName

    /** Разрешено ли лаунчеру запрашивать установку APK. */
    fun canInstall(): Boolean =
        Build.VERSION.SDK_INT < 26 || ctx.packageManager.canRequestPackageInstalls()

    /** Открыть системный экран «Установка неизвестных приложений» этого лаунчера. */
    fun openInstallPermission() {
        if (Build.VERSION.SDK_INT >= 26) {
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${ctx.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // runCatching ignores a failure to open the settings screen, for example when a device
            // lacks it.
            runCatching { ctx.startActivity(intent) }
        }
    }

    fun install(f: File) {
        // The authority must match a FileProvider declared as "<package>.files". The read-grant
        // flag below lets the installer open the content URI.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", f)
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }
}
