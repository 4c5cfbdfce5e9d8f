/*
 * Stand-in for the Limbo server, which cannot be had here: a plain JDK HTTP server on 127.0.0.1
 * serving every path Limbo TV calls, from the games in stubs/server/games.json and the state it
 * keeps while running (codes, tokens, libraries, reviews, play sessions). It answers unpaid: a paid
 * game is never added to a library. At start it makes, with Debian's aapt, a small real APK for
 * each game (its own package and versionName) and one launcher update (ru.drabera.tv 1.0.7).
 * Run: mvn -q test-compile exec:java@server; then type "confirm <code> <username>" to play the
 * user's PC confirming a TV code.
 */
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class Server(port: Int = 0, private val dir: File = File("target/stand-in")) {
    class Code(val code: String, val until: Long, var username: String? = null)
    class Review(val recommended: Boolean, val text: String)

    val games: List<JSONObject> = JSONArray(File("stubs/server/games.json").readText()).let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }
    }
    private val codes = ConcurrentHashMap<String, Code>()
    private val tokens = ConcurrentHashMap<String, String>()
    val library = ConcurrentHashMap<String, MutableSet<Int>>()
    val reviews = ConcurrentHashMap<Int, LinkedHashMap<String, Review>>()
    val sessions = mutableListOf<JSONObject>()
    private val random = SecureRandom()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url: String get() = "http://127.0.0.1:${http.address.port}"
    val update: File = File(dir, "limbo-tv-1.0.7.apk")

    init {
        dir.mkdirs()
        for (g in games) apk(g.getString("package"), 1, g.getString("version"), File(dir, "game_${g.getInt("id")}.apk"))
        apk("ru.drabera.tv", 7, "1.0.7", update)
        http.executor = Executors.newCachedThreadPool()
        http.createContext("/") { ex -> runCatching { handle(ex) }.onFailure { send(ex, 500, err(it.toString())) } }
    }

    fun start() = apply { http.start() }
    fun stop() = http.stop(0)

    /** The user's PC confirming a TV code; false when the code is unknown or expired. */
    fun confirm(code: String, username: String): Boolean {
        val c = codes.values.firstOrNull { it.code == code && it.until > System.currentTimeMillis() } ?: return false
        c.username = username
        return true
    }

    /** A signed-in user and token, as the PC's confirmation and the TV's poll would give. */
    fun signIn(username: String): String = hex(16).also { tokens[it] = username }

    private fun apk(pkg: String, code: Int, version: String, out: File) {
        val m = File(dir, "$pkg-$code/AndroidManifest.xml").apply { parentFile.mkdirs() }
        m.writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$pkg"
            android:versionCode="$code" android:versionName="$version"><application android:label="$pkg">
            <activity android:name=".Main" android:exported="true"><intent-filter>
            <action android:name="android.intent.action.MAIN"/>
            <category android:name="android.intent.category.LEANBACK_LAUNCHER"/></intent-filter></activity>
            </application></manifest>""")
        val p = ProcessBuilder("aapt", "package", "-f", "-M", m.path, "-I",
            "/usr/share/android-framework-res/framework-res.apk", "-F", out.path).inheritIO().start()
        check(p.waitFor() == 0) { "aapt failed for $pkg" }
    }

    private fun hex(n: Int) = ByteArray(n).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    private fun err(detail: String) = JSONObject().put("detail", detail)
    private fun game(id: Int) = games.firstOrNull { it.getInt("id") == id }
    private fun owns(user: String?, id: Int) = user != null && library[user]?.contains(id) == true

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val post = ex.requestMethod == "POST"
        val body = if (post) ex.requestBody.readBytes().toString(Charsets.UTF_8).let { if (it.isBlank()) JSONObject() else JSONObject(it) } else null
        val user = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
        val ru = ex.requestHeaders.getFirst("X-Limbo-Lang") == "ru"
        fun t(r: String, e: String) = if (ru) r else e
        val id = Regex("/(\\d+)/$").find(path)?.groupValues?.get(1)?.toInt() ?: 0
        when {
            post && path == "/users/tv-code/" -> {
                val c = Code("%06d".format(random.nextInt(1_000_000)), System.currentTimeMillis() + 600_000)
                val poll = hex(16)
                codes[poll] = c
                println("stand-in: code ${c.code} for ${body?.optString("model")}")
                send(ex, 200, JSONObject().put("code", c.code).put("poll", poll).put("interval", 2))
            }
            post && path == "/users/tv-code/poll/" -> {
                val poll = body!!.optString("poll")
                val c = codes[poll]
                val r = when {
                    c == null || c.until < System.currentTimeMillis() -> JSONObject().put("status", "expired")
                    c.username == null -> JSONObject().put("status", "pending")
                    else -> {
                        codes.remove(poll)
                        JSONObject().put("status", "ok").put("token", signIn(c.username!!))
                            .put("user", JSONObject().put("username", c.username))
                    }
                }
                send(ex, 200, r)
            }
            path == "/media/tv/games/" -> send(ex, 200, JSONObject().put("games", JSONArray(games.map { g ->
                JSONObject(g.toString()).put("cover_path", "/media/tv/cover/${g.getInt("id")}.png")
                    .put("owned", owns(user, g.getInt("id"))).apply { remove("cover"); remove("package") }
            })))
            path.startsWith("/media/tv/cover/") -> {
                val g = game(Regex("(\\d+)\\.png$").find(path)?.groupValues?.get(1)?.toInt() ?: 0)
                    ?: return send(ex, 404, err("No such cover"))
                val img = BufferedImage(360, 260, BufferedImage.TYPE_INT_RGB)
                img.createGraphics().apply { color = Color.decode(g.getString("cover")); fillRect(0, 0, 360, 260) }
                send(ex, 200, ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray(), "image/png")
            }
            post && path.startsWith("/library/") -> {
                val g = game(id)
                when {
                    user == null -> send(ex, 401, err(t("Войдите заново", "Sign in again")))
                    g == null -> send(ex, 404, err(t("Игра не найдена", "Game not found")))
                    g.getInt("price") > 0 -> send(ex, 402, err(t("Недостаточно Л на счёте", "Not enough L on your balance")))
                    else -> {
                        library.getOrPut(user) { ConcurrentHashMap.newKeySet() }.add(id)
                        send(ex, 200, JSONObject().put("ok", true))
                    }
                }
            }
            path.startsWith("/media/tv/download/") -> when {
                game(id) == null -> send(ex, 404, err(t("Игра не найдена", "Game not found")))
                !owns(user, id) -> send(ex, 403, err(t("Игры нет в вашей библиотеке", "The game is not in your library")))
                else -> send(ex, 200, File(dir, "game_$id.apk").readBytes(), "application/vnd.android.package-archive")
            }
            path.startsWith("/media/reviews/") -> {
                val all = reviews.getOrPut(id) { LinkedHashMap() }
                if (post) {
                    if (user == null) return send(ex, 401, err(t("Войдите заново", "Sign in again")))
                    synchronized(all) { all.remove(user); all[user] = Review(body!!.optBoolean("recommended"), body.optString("text")) }
                    return send(ex, 200, JSONObject().put("ok", true))
                }
                val limit = Regex("limit=(\\d+)").find(ex.requestURI.query ?: "")?.groupValues?.get(1)?.toInt() ?: 10
                val list = synchronized(all) { all.entries.reversed() }
                val pct = if (list.isEmpty()) 0 else list.count { it.value.recommended } * 100 / list.size
                val label = when {
                    list.isEmpty() -> null
                    pct >= 70 -> t("В основном положительные", "Mostly positive")
                    pct >= 40 -> t("Смешанные", "Mixed")
                    else -> t("В основном отрицательные", "Mostly negative")
                }
                val mine = all[user]
                send(ex, 200, JSONObject()
                    .put("summary", JSONObject().put("count", list.size).put("label", label ?: JSONObject.NULL).put("percent", pct))
                    .put("mine", mine?.let { JSONObject().put("recommended", it.recommended).put("text", it.text).put("hidden", false) } ?: JSONObject.NULL)
                    .put("can_write", user != null)
                    .put("why_not", if (user == null) t("Войдите, чтобы написать отзыв", "Sign in to write a review") else "")
                    .put("items", JSONArray(list.take(limit).map { (author, r) ->
                        JSONObject().put("recommended", r.recommended).put("author", author).put("text", r.text)
                    })))
            }
            post && path == "/launcher/tv/playtime/" -> {
                if (user == null) return send(ex, 401, err(t("Войдите заново", "Sign in again")))
                synchronized(sessions) { sessions.add(JSONObject(body.toString()).put("user", user)) }
                println("stand-in: $user played game ${body!!.optInt("game_id")} for ${body.optLong("seconds")} s")
                send(ex, 200, JSONObject())
            }
            path == "/storage/launcher/tv/version.json" -> send(ex, 200, JSONObject()
                .put("versionCode", 7).put("versionName", "1.0.7").put("url", "/storage/launcher/tv/${update.name}")
                .put("sha256", MessageDigest.getInstance("SHA-256").digest(update.readBytes()).joinToString("") { "%02x".format(it) })
                .put("size", update.length()))
            path == "/storage/launcher/tv/${update.name}" -> send(ex, 200, update.readBytes(), "application/vnd.android.package-archive")
            else -> send(ex, 404, err("Not found: $path"))
        }
    }

    private fun send(ex: HttpExchange, code: Int, json: JSONObject) =
        send(ex, code, json.toString().toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")

    private fun send(ex: HttpExchange, code: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

fun main(args: Array<String>) {
    val server = Server(args.getOrNull(0)?.toInt() ?: 8000).start()
    println("stand-in: serving on ${server.url}; type \"confirm <code> <username>\" to confirm a TV code")
    while (true) {
        val line = readLine() ?: break
        val w = line.trim().split(Regex("\\s+"))
        if (w.size == 3 && w[0] == "confirm") println(if (server.confirm(w[1], w[2])) "stand-in: ${w[1]} confirmed for ${w[2]}" else "stand-in: no such code")
        else if (line.isNotBlank()) println("stand-in: commands: confirm <code> <username>")
    }
    Thread.currentThread().join()
}
