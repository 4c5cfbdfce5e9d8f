/*
 * Drives the real MainActivity through a stubs.device Screen, one test per user job: signing in by
 * code, browsing and opening games, getting a free game and being refused a paid one, downloading,
 * installing, launching and updating a game, sending play time, updating the launcher, posting a
 * review and redeeming a launch token. Every test shares the single StandIn server, so its
 * library, sessions and tokens carry over from test to test, and each test uses its own username
 * so they do not collide. Most tests start signed in by writing a server-issued token straight
 * into Store, skipping the code flow.
 */
package ru.drabera.tv

import android.content.Context
import android.content.pm.PackageInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.device.Screen
import stubs.device.install

/** One test per job, through MainActivity against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val server = StandIn.server
    private val app: Context = RuntimeEnvironment.getApplication()

    private fun signedIn(user: String): Screen {
        Store(app).apply { token = server.signIn(user); username = user }
        return Screen()
    }

    // Device seconds: 150 of them are about 30 s of real time.
    private fun Screen.check(what: String) = assertTrue("\"$what\" not in ${texts()}", waitFor(what, 150))

    /**
     * Registers the package and a TV launch entry in the shadow package manager, as if the game
     * had been installed outside the app.
     */
    private fun installGame(pkg: String) = install(app.packageManager, PackageInfo().apply { packageName = pkg })

    @Test
    fun signsInByTheCodeConfirmedOnThePc() {
        val s = Screen()
        val code = Regex("\\d{6}")
        s.waitUntil(150) { s.texts().any(code::matches) }
        // confirm plays the PC side; the app receives the token only on a later poll, which is why
        // the next check waits up to 150 device seconds.
        assertTrue(server.confirm(s.texts().first(code::matches), "anna"))
        s.check("Тихая гавань")
        assertTrue(s.texts().toString(), "anna" in s.texts())
        assertEquals("anna", Store(app).username)
    }

    @Test
    fun homeListsTheGamesOpensOneAndSignsOut() {
        val s = signedIn("boris")
        s.check("Ночной рейс")
        assertTrue(s.texts().toString(), "149 Л" in s.texts())
        s.press("Тихая гавань")
        s.check("Получить")
        assertTrue(s.texts().toString(), "Спокойная головоломка о маяке и кораблях." in s.texts())
        s.press("Назад")
        s.press("Выйти")
        s.check("введите код")
        // Signing out must remove the token from Store, not only return to the code screen.
        assertNull(Store(app).token)
    }

    @Test
    fun getsAFreeGameAndThePaidOneIsRefusedAfterTheSecondPress() {
        val s = signedIn("vera")
        s.check("Тихая гавань")
        s.press("Тихая гавань")
        s.press("Получить")
        s.check("Игра в библиотеке")
        s.press("Назад")
        s.check("В библиотеке")
        s.press("Ночной рейс")
        s.press("Получить за 149 Л")
        s.check("нажмите ещё раз")
        // The first press on the paid game only asks for a second press, so the library still
        // holds just game 1, the free one.
        assertEquals(setOf(1), server.library["vera"])
        s.press("Получить за 149 Л")
        s.check("Недостаточно Л на счёте")
        assertEquals(setOf(1), server.library["vera"])
    }

    @Test
    fun downloadsInstallsAndPlaysAGameThenOffersItsUpdate() {
        // Granting game 3 directly in the server's library makes its page offer a download instead
        // of getting it.
        server.library["gleb"] = mutableSetOf(3)
        val s = signedIn("gleb")
        s.check("Сад камней")
        s.press("Сад камней")
        s.press("Скачать и установить")
        // Each Screen starts with installs not allowed, so the first press opens the permission
        // screen; Screen's system step grants it, and only the second press hands the APK to the
        // installer.
        s.check("Разрешите Лимбо")
        s.press("Скачать и установить")
        s.check("Подтвердите установку")
        assertEquals(listOf("ru.example.stones"), s.installed)
        s.check("Играть")
        s.press("Играть")
        val launch = s.launches.single()
        assertEquals("ru.example.stones", launch.`package`)
        assertTrue(launch.getStringExtra("limbo_launch")!!.isNotEmpty())
        // The game is now installed, and Store is told it holds 0.8, so reopening its page shows
        // the server's 0.9 and offers Update.
        installGame("ru.example.stones")
        Store(app).remember(3, "ru.example.stones", "0.8")
        s.press("Назад")
        s.press("Сад камней")
        s.check("версия 0.9")
        assertEquals(s.texts().toString(), 2, s.texts().count { it == "Обновить" })
        // The game's Update comes first. The old build stays when the user cancels the system
        // dialog, so Update is still offered.
        s.declines = true
        s.press("Обновить")
        s.check("Подтвердите установку")
        // Gives the app 2.5 device seconds after the declined dialog before the Update buttons are
        // counted again.
        s.settle(2500)
        assertEquals(s.texts().toString(), 2, s.texts().count { it == "Обновить" })
        s.declines = false
        s.press("Обновить")
        s.check("Играть")
    }

    @Test
    fun sendsThePlayTimeOnResume() {
        installGame("ru.example.harbor")
        val store = Store(app).apply { remember(1, "ru.example.harbor", "1.2.0") }
        val s = signedIn("dina")
        assertTrue(store.launch(1))
        s.controller.pause()
        val prefs = app.getSharedPreferences("limbo_tv", Context.MODE_PRIVATE)
        // launch wrote the play marker; moving play_since 40 s back while the activity is paused
        // makes the resume find about 40 s of play.
        prefs.edit().putLong("play_since", prefs.getLong("play_since", 0) - 40_000).commit()
        s.controller.resume()
        // sessions is a plain list filled from the server's threads, so it is read under its lock.
        s.waitUntil(150) { synchronized(server.sessions) { server.sessions.any { it.getString("user") == "dina" } } }
        val sent = synchronized(server.sessions) { server.sessions.single { it.getString("user") == "dina" } }
        assertEquals(1, sent.getInt("game_id"))
        // The range leaves a few seconds for the real time spent between launch and resume.
        assertTrue(sent.toString(), sent.getLong("seconds") in 40..45)
    }

    @Test
    fun findsTheLauncherUpdateAndHandsItToTheInstaller() {
        val s = signedIn("fedor")
        s.check("Вышла версия 1.0.7")
        s.press("Обновить")
        s.check("Разрешите «Лимбо»")
        s.press("Обновить")
        s.waitUntil(150) { s.installed.isNotEmpty() }
        // Screen records the launcher's own package but does not install it over the running app.
        assertEquals(s.texts().toString(), listOf("ru.drabera.tv"), s.installed)
    }

    @Test
    fun publishesAReviewAfterTheVoteIsChosen() {
        val s = signedIn("egor")
        s.check("Сад камней")
        s.press("Сад камней")
        s.check("Отзывов пока нет")
        s.press("Опубликовать")
        s.check("Выберите: рекомендуете или нет")
        s.press("Рекомендую")
        s.type("Тихо и красиво")
        s.press("Опубликовать")
        s.check("Ваш отзыв опубликован")
        assertTrue(s.texts().toString(), "Рекомендую  ·  egor" in s.texts() && "Тихо и красиво" in s.texts())
        assertTrue(s.texts().toString(), "Изменить" in s.texts())
    }

    @Test
    fun theLaunchTokenIsRedeemedOnceAndOnlyByItsGame() {
        installGame("ru.example.harbor")
        installGame("ru.example.stones")
        val store = Store(app).apply { remember(1, "ru.example.harbor", "1.2.0"); remember(3, "ru.example.stones", "0.9"); username = "zoya" }
        assertTrue(store.launch(1))
        // No Screen exists here, so the token is read from the start intent that launch left on
        // the shadow application.
        val token = shadowOf(app as android.app.Application).nextStartedActivity.getStringExtra("limbo_launch")!!
        val provider = org.robolectric.Robolectric.setupContentProvider(LaunchProvider::class.java, "ru.drabera.tv.launch")
        fun redeem(pkg: String): String? {
            val uri = android.net.Uri.parse("content://ru.drabera.tv.launch/$token")
            val source = android.content.AttributionSource.Builder(android.os.Process.myUid()).setPackageName(pkg).build()
            // Setting the package both in the AttributionSource and for this uid makes the
            // provider see pkg as its calling package.
            shadowOf(app.packageManager).setPackagesForUid(android.os.Process.myUid(), pkg)
            provider.iContentProvider.query(source, uri, null, null, null).use { c ->
                return if (c.moveToFirst()) c.getString(1) else null
            }
        }
        // The token was issued for the harbor package, so the stones package gets no row, and the
        // token is not spent.
        assertNull(redeem("ru.example.stones"))
        assertEquals("zoya", redeem("ru.example.harbor"))
        // The first successful redemption removed the token, so a second one by the right game
        // gets nothing.
        assertNull(redeem("ru.example.harbor"))
        assertFalse(token.isEmpty())
    }
}
