/*
 * Stand-in for the TV device: the real MainActivity runs in Robolectric (the host), and Screen reads
 * the texts it shows and presses, types and goes back as a user with a remote would. Where the app
 * hands an APK to the system installer or launches a game, Screen plays the system: it installs
 * the package the APK names (with a TV launch entry) and records the launch.
 * Start: see README (mvn -q test-compile exec:exec@start -Dlimbo.base=http://127.0.0.1:8000), then
 * type lines: "press <text>", "type <text>", "back", "wait [seconds]", "shot <file.png>", "quit".
 */
package stubs.device

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.content.FileProvider
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.android.controller.ActivityController
import ru.drabera.tv.MainActivity

class Screen(val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()) {
    val activity: ComponentActivity get() = controller.get()
    /** Packages the device installed from APKs the app handed over, and the game launches. */
    val installed = mutableListOf<String>()
    val launches = mutableListOf<Intent>()
    /** While set, the user cancels the system install dialog. */
    var declines = false

    init {
        // A new device: the launcher may not install yet, and FileProvider, which keeps each
        // authority's roots for the whole process, forgets the previous device's data dir.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Compose's UI dispatcher is one per process. A message it posted just as the previous
        // device was reset is lost and would leave it waiting for good, so it is woken again.
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach {
            AndroidUiDispatcher::class.java.getDeclaredField(it).apply { isAccessible = true }.setBoolean(ui, false)
        }
        ui.dispatch(EmptyCoroutineContext, Runnable {})
    }

    private fun root(v: View): RootForTest? =
        v as? RootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    private fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        root(activity.window.decorView)?.let { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    private fun text(n: SemanticsNode): String? =
        (n.config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)))
            .takeIf { it.isNotEmpty() }?.joinToString(" ", transform = AnnotatedString::text)

    /** The texts on screen, in layout order. */
    fun texts(): List<String> = nodes().mapNotNull(::text)

    /** Presses the control that shows [label] (or whose text starts with it). */
    fun press(label: String) {
        var n: SemanticsNode? = nodes().firstOrNull { text(it) == label } ?: nodes().firstOrNull { text(it)?.startsWith(label) == true }
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        checkNotNull(n) { "no control \"$label\" on screen: ${texts()}" }.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Types into the focused text field, or the first one on screen. */
    fun type(s: String) {
        val fields = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        val f = fields.firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true } ?: fields.firstOrNull()
        checkNotNull(f) { "no text field on screen" }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(s))
        settle()
    }

    fun back() { activity.onBackPressedDispatcher.onBackPressed(); settle() }

    /** Lets the app run for [ms] of device time (and a little real time for its network calls), the
     * system taking each activity it starts, the last ones included. */
    fun settle(ms: Long = 200) {
        val looper = shadowOf(Looper.getMainLooper())
        repeat((ms / 50).toInt().coerceAtLeast(1)) { looper.idleFor(Duration.ofMillis(50)); Thread.sleep(10); system() }
        looper.idle(); system()
    }

    /** Waits up to [seconds] of device time until [what] shows; true when it did. */
    fun waitFor(what: String, seconds: Int = 20): Boolean = waitUntil(seconds) { texts().any { what in it } }

    /** Waits up to [seconds] of device time until [done]; true when it came. */
    fun waitUntil(seconds: Int = 20, done: () -> Boolean): Boolean {
        repeat(seconds * 5) { if (done()) return true; settle(200) }
        return done()
    }

    /** The system's part: the installer takes the APK the app opens, and a launch is recorded. */
    private fun system() {
        val app = shadowOf(activity.application)
        while (true) {
            val i = app.nextStartedActivity ?: break
            when {
                i.type == "application/vnd.android.package-archive" -> if (!declines) install(i)
                // The user allows the launcher to install apps on the system screen it opened.
                i.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES -> shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
                else -> launches += i
            }
        }
    }

    private fun install(i: Intent) {
        // file_paths maps content://<pkg>.files/apk/<name> to cache/apk/<name>.
        val apk = File(activity.cacheDir, i.data!!.path!!)
        val info = activity.packageManager.getPackageArchiveInfo(apk.path, 0) ?: return
        if (info.packageName != activity.packageName) install(activity.packageManager, info)
        installed += info.packageName
    }

    /** Saves what the screen shows as a PNG. */
    fun shot(file: File) {
        val v = activity.window.decorView
        val b = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        v.draw(android.graphics.Canvas(b))
        file.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/** The system installing the package [info] with a TV launch entry. */
fun install(pm: PackageManager, info: PackageInfo) {
    shadowOf(pm).installPackage(info)
    val entry = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setPackage(info.packageName)
    shadowOf(pm).addResolveInfoForIntent(entry, ResolveInfo().apply {
        activityInfo = ActivityInfo().apply { packageName = info.packageName; name = "${info.packageName}.Main" }
    })
}

/** The start: the real MainActivity in Robolectric, driven by lines typed on standard input. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeviceSession {
    @Test
    fun run() {
        val s = Screen()
        var shown = listOf<String>()
        fun show() { val t = s.texts(); if (t != shown) println("screen: " + t.joinToString(" | ")); shown = t }
        s.settle(1000); show()
        while (true) {
            val line = readLine()?.trim() ?: break
            val cmd = line.substringBefore(' '); val arg = line.substringAfter(' ', "")
            runCatching {
                when (cmd) {
                    "press" -> s.press(arg)
                    "type" -> s.type(arg)
                    "back" -> s.back()
                    "wait" -> s.settle((arg.toDoubleOrNull() ?: 1.0).times(1000).toLong())
                    "shot" -> { s.shot(File(arg.ifBlank { "screen.png" })); println("saved ${arg.ifBlank { "screen.png" }}") }
                    "quit" -> return
                    else -> println("commands: press <text>, type <text>, back, wait [s], shot <file.png>, quit")
                }
            }.onFailure { println("error: ${it.message}") }
            s.settle(); show()
            s.installed.forEach { println("device: installed $it") }; s.installed.clear()
            s.launches.forEach { println("device: launched ${it.`package`} with limbo_launch=${it.getStringExtra("limbo_launch")}") }; s.launches.clear()
        }
    }
}

fun main() { System.exit(if (JUnitCore.runClasses(DeviceSession::class.java).wasSuccessful()) 0 else 1) }
