/*
 * Shows a TV sign-in screen and runs a device-code login: the device asks the server for a short
 * code, displays it, and polls until the code is confirmed elsewhere. A single LaunchedEffect loop
 * writes two state values, code and info, which the Column below reads, so each server reply
 * recomposes the screen. On success it hands the token and username to onLoggedIn and ends the
 * loop. Network or parsing errors show a message and retry after a pause.
 */
package ru.drabera.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.delay

import org.json.JSONObject

import ru.drabera.tv.Api
import ru.drabera.tv.tr

@Composable
fun LoginScreen(onLoggedIn: (token: String, username: String) -> Unit) {
    // Empty until the first code arrives; meanwhile the code box shows an ellipsis.
    var code by remember { mutableStateOf("") }
    // Holds the error text from the last failed request and is cleared each time a fresh code is
    // fetched.
    var info by remember { mutableStateOf("") }
    // ТВ берёт одноразовый код и опрашивает сервер, пока пользователь не
    // подтвердит вход. Токен получает само устройство.
    LaunchedEffect(Unit) {
        // The outer loop requests a new code whenever polling leaves the pending state with any
        // status other than ok, as well as after any error.
        while (true) {
            try {
                val r = Api.call("POST", "/users/tv-code/", JSONObject().put("model", Api.model))
                code = r.getString("code")
                info = ""
                val poll = r.getString("poll")
                // The interval field is in seconds, so the default of 5 gives a 5000 ms wait
                // between polls.
                val interval = r.optLong("interval", 5) * 1000
                var status = "pending"
                while (status == "pending") {
                    // The wait comes before each poll, so even the first poll waits one full
                    // interval after the code is shown.
                    delay(interval)
                    val p = Api.call("POST", "/users/tv-code/poll/", JSONObject().put("poll", poll))
                    status = p.optString("status")
                    if (status == "ok") {
                        // A missing user object yields an empty username rather than an exception.
                        val user = p.optJSONObject("user") ?: JSONObject()
                        onLoggedIn(p.getString("token"), user.optString("username"))
                        // Returning from the effect ends both loops, so no polls run after login.
                        return@LaunchedEffect
                    }
                }
                // код больше не ожидает подтверждения → берём новый код
            } catch (e: Exception) {
                // Any failure lands here, including a missing field or a reply that is not a JSON
                // object. After 10 seconds the outer loop starts over with a brand-new code.
                info = e.message ?: tr("Нет связи с сервером", "No connection to the server")
                delay(10_000)
            }
        }
    }
    Column(
        modifier = Modifier.fillMaxSize().background(bg).padding(48.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Лимбо", color = accent, fontSize = 48.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(24.dp))
        Text(
            tr(
                "Чтобы войти, откройте на компьютере лаунчер Лимбо → «Профиль» → «Подключить телевизор»\nили сайт game-portal.example/tv и введите код:",
                "To sign in, open the Limbo launcher on your PC → «Profile» → «Connect a TV»\nor game-portal.example/tv and enter the code:"
            ),
            color = hint, fontSize = 22.sp, textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(32.dp))
        Text(
            if (code.isEmpty()) "…" else code,
            modifier = Modifier
                .background(panel, RoundedCornerShape(16.dp))
                .padding(horizontal = 48.dp, vertical = 20.dp)
                .width(420.dp),
            color = textBright, fontSize = 64.sp, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center, letterSpacing = 6.sp
        )
        Spacer(Modifier.height(24.dp))
        Text(
            tr(
                "Код действует 10 минут, потом появится новый",
                "The code is valid for 10 minutes, then a new one appears"
            ),
            color = hint, fontSize = 18.sp
        )
        if (info.isNotEmpty()) { Spacer(Modifier.height(16.dp)); Text(info, color = dangerText, fontSize = 18.sp) }
    }
}
