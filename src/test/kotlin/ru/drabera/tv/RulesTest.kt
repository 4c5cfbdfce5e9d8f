/*
 * Checks the rules the jobs rest on against a local JDK HTTP server whose answers each test sets
 * through reply, with every posted JSON body recorded in posted. The constructor points Api at
 * that server through limbo.base and sets a token and English; tearDown stops the server and
 * restores all three. The cases cover play-time flushing and its queue, error messages and short
 * downloads, URL resolution, update checks, logout and the play marker.
 */
package ru.drabera.tv

import android.content.Context
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the jobs rest on, against a server that answers as each case needs. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val store = Store(app)
    private val prefs = app.getSharedPreferences("limbo_tv", Context.MODE_PRIVATE)
    private val posted = mutableListOf<JSONObject>()
    /** Status and body for each request, from its path and posted JSON. */
    private var reply: (String, JSONObject?) -> Pair<Int, String> = { _, _ -> 200 to "{}" }
    /**
     * Port 0 lets the system pick a free port, read back from http.address in init.
     */
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = ex.requestBody.readBytes().decodeToString().takeIf { it.isNotBlank() }?.let(::JSONObject)
            body?.let { synchronized(posted) { posted += it } }
            val (code, text) = reply(ex.requestURI.path, body)
            val bytes = text.toByteArray()
            // A "short:" body promises more bytes than it sends.
            if (text.startsWith("short:")) { ex.sendResponseHeaders(code, bytes.size + 100L); ex.responseBody.write(bytes); ex.close(); return@createContext }
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    /**
     * Restored in tearDown so tests sharing the StandIn server keep reaching it through
     * limbo.base.
     */
    private val before = System.getProperty("limbo.base")

    init { System.setProperty("limbo.base", "http://127.0.0.1:${http.address.port}"); Api.token = "t"; Api.lang = "en" }

    @After
    fun tearDown() {
        http.stop(0)
        if (before == null) System.clearProperty("limbo.base") else System.setProperty("limbo.base", before)
        Api.token = null; Api.lang = "ru"
    }

    /**
     * Marks game 4 as started agoMs ago; a negative agoMs puts the start in the future.
     */
    private fun marker(agoMs: Long) = prefs.edit().putInt("play_gid", 4).putLong("play_since", System.currentTimeMillis() - agoMs).commit()
    private fun flush() = runBlocking { Playtime.flush(store) }
    /**
     * Game ids of the pending session queue, in queue order.
     */
    private fun ids() = store.pendingSessions().let { a -> (0 until a.length()).map { a.getJSONObject(it).getInt("game_id") } }

    @Test
    fun playtimeNeedsATokenAndSendsOnlyAPlausibleGapCappedAtFourHours() {
        Api.token = null
        marker(60_000)
        flush()
        assertTrue(posted.isEmpty())
        // Without a token nothing is posted and the marker stays in place for a later flush.
        assertEquals(4, prefs.getInt("play_gid", 0))
        Api.token = "t"
        // Of the four gaps, a start 1 s in the future, 9 s and 13 h send nothing; only 5 h is
        // posted, capped at 14400 s, which is four hours.
        for (ago in listOf(-1_000L, 9_000L, 13 * 3600_000L, 5 * 3600_000L)) { marker(ago); flush() }
        assertEquals(posted.toString(), 1, posted.size)
        assertEquals(14400L, posted[0].getLong("seconds"))
        // The flush that sent the last marker also consumed it.
        assertNull(store.takePlaying())
    }

    @Test
    fun playtimeKeepsServerErrorsUnauthorisedAndNoConnectionDropsOtherErrorsAndKeepsTheLast50() {
        store.savePending(JSONArray((1..3).map { JSONObject().put("game_id", it).put("seconds", 60) }))
        // Game 1 gets 503, game 2 gets 401 and game 3 gets 404, so 1 and 2 stay queued and 3 is
        // dropped.
        reply = { _, b -> when (b!!.getInt("game_id")) { 1 -> 503 to "{}"; 2 -> 401 to "{}"; else -> 404 to "{}" } }
        flush()
        assertEquals(listOf(1, 2), ids())
        store.savePending(JSONArray((1..53).map { JSONObject().put("game_id", it).put("seconds", 60) }))
        reply = { _, _ -> 500 to "{}" }
        flush()
        // All 53 fail with 500 and stay queued, but only the last 50 are kept: ids 4 to 53.
        assertEquals((4..53).toList(), ids())
        http.stop(0)
        flush()
        // With the server stopped, the failed connection leaves the queue exactly as it was.
        assertEquals((4..53).toList(), ids())
    }

    @Test
    fun apiErrorsCarryTheDetailOrTheStatusAndAShortDownloadLeavesNoFile() {
        reply = { p, _ -> if (p == "/a/") 402 to """{"detail":"No L"}""" else 500 to "oops" }
        // A 402 with a JSON detail yields that detail as the message; a 500 with a non-JSON body
        // yields the status text.
        for ((path, msg) in listOf("/a/" to "No L", "/b/" to "Server error (500)")) {
            try { runBlocking { Api.call("GET", path) }; fail(path) } catch (e: ApiError) { assertEquals(msg, e.message) }
        }
        reply = { _, _ -> 200 to "short:0123456789" }
        val out = File(app.cacheDir, "apk/x.apk")
        // The headers promise 110 bytes and only 10 arrive, so the download must fail and remove
        // its partial file.
        try { runBlocking { Api.download("/f/", out) {} }; fail() } catch (e: ApiError) { assertEquals("Download interrupted", e.message) }
        assertFalse(out.exists())
        val base = "http://127.0.0.1:${http.address.port}"
        // Null and blank give null, absolute URLs pass through, and relative paths with or without
        // a leading slash are joined to the base.
        assertEquals(listOf(null, null, "https://cdn/a.png", "$base/img/a.png", "$base/img/a.png"),
            listOf(null, " ", "https://cdn/a.png", "img/a.png", "/img/a.png").map(Api::abs))
    }

    @Test
    fun updaterOffersOnlyANewerCodeWithAUrlAndRejectsAWrongSha256() {
        fun check(code: Int, json: String) = runBlocking { reply = { _, _ -> code to json }; Updater.check(app) }
        // Only versionCode 7 with a url is offered; 6 is not newer than the app, 7 without a url
        // gives null, and so does a 500.
        val newer = check(200, """{"versionCode":7,"versionName":"1.0.7","url":"/u.apk","sha256":"AB"}""")
        assertNotNull(newer)
        assertNull(check(200, """{"versionCode":6,"url":"/u.apk"}"""))
        assertNull(check(200, """{"versionCode":7}"""))
        assertNull(check(500, "{}"))
        reply = { _, _ -> 200 to "apk" }
        // The body "apk" does not hash to the given sha256, so the download fails with code 0 and
        // leaves no file behind.
        try { runBlocking { Updater.download(app, newer!!) {} }; fail() } catch (e: ApiError) { assertEquals(0, e.code) }
        assertFalse(File(app.cacheDir, "apk/limbo_update.apk").exists())
    }

    @Test
    fun logoutKeepsOnlyTheGamePackagesAndThePlayMarkerIsTakenOnce() {
        store.token = "t"; store.username = "ivan"; store.remember(3, "ru.example.stones", "0.9"); marker(0)
        assertEquals(4, store.takePlaying()?.first)
        assertNull(store.takePlaying())
        store.logout()
        // takePlaying hands out the marker's game once and clears it; logout then leaves only the
        // pkg_3 entry written by remember, dropping the token, the username and everything else in
        // limbo_tv.
        assertEquals(setOf("pkg_3"), prefs.all.keys)
    }
}
