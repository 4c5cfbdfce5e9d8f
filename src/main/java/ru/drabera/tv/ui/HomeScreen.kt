/*
 * The signed-in home: loads the games list from the server, shows who is signed in with a
 * sign-out button, and opens a game's page from its card. The list is fetched again whenever a
 * game page reports a change, so a card's "owned" follows a purchase.
 */
package ru.drabera.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import ru.drabera.tv.Api
import ru.drabera.tv.Store
import ru.drabera.tv.tr

/**
 * Shows either the open game's page or the home list, chosen by open; loading is driven only by
 * the reload key, so every change to reload fetches the list again.
 */
@Composable
fun HomeScreen(store: Store, onLogout: () -> Unit) {
    // Null until the first list arrives; a reload keeps the old list on screen.
    var games by remember { mutableStateOf<List<TvGame>?>(null) }
    var error by remember { mutableStateOf("") }
    // A counter rather than a flag: each increment is a new LaunchedEffect key, which cancels a
    // running fetch and starts another, and only its changes matter.
    var reload by remember { mutableIntStateOf(0) }
    // Non-null while a game page is shown; clearing it from back or from the page's own back
    // action returns to the list.
    var open by remember { mutableStateOf<TvGame?>(null) }

    LaunchedEffect(reload) {
        // Clearing the error first lets a retry press hide the message; meanwhile the old list
        // shows again, or Loading if no list has arrived yet.
        error = ""
        try {
            val a = Api.call("GET", "/media/tv/games/").optJSONArray("games")
            // A reply without a games array counts as an empty list, not as an error.
            games = if (a == null) emptyList() else (0 until a.length()).map { TvGame.from(a.getJSONObject(it)) }
        } catch (e: Exception) {
            // A failure without a message falls back to the no-connection text; any old list stays
            // in games but is hidden, because the error branch comes first in the when below.
            error = e.message ?: tr("Нет связи с сервером", "No connection to the server")
        }
    }

    // Returning early skips the home layout while a game is open, and BackHandler is registered
    // only in this branch, so back is intercepted only then.
    open?.let { game ->
        BackHandler { open = null }
        GameScreen(store, game, onBack = { open = null }, onChanged = { reload++ })
        return
    }

    Column(Modifier.fillMaxSize().background(bg).padding(horizontal = 48.dp, vertical = 32.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Text("Лимбо", color = accent, fontSize = 32.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            Text(store.username, color = hint, fontSize = 18.sp)
            Button(onClick = onLogout, modifier = Modifier.tap(onLogout)) { Text(tr("Выйти", "Sign out")) }
        }
        Spacer(Modifier.height(24.dp))
        // Copied to a local val so the null check in the when can smart-cast; a delegated state
        // property like games cannot be smart-cast.
        val list = games
        when {
            error.isNotEmpty() -> {
                Text(error, color = dangerText, fontSize = 18.sp)
                Spacer(Modifier.height(12.dp))
                Button(onClick = { reload++ }, modifier = Modifier.tap { reload++ }) { Text(tr("Повторить", "Retry")) }
            }
            list == null -> Text(tr("Загрузка…", "Loading…"), color = hint, fontSize = 18.sp)
            else -> Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                // Each card's click captures its own g, so pressing a card opens that game.
                for (g in list) GameCard(g) { open = g }
            }
        }
    }
}

/**
 * A 200 dp wide card whose second line is chosen in order: owned, then a positive price with the L
 * suffix, then free. So an owned paid game shows Owned, and a price of 0 or less shows Free; price
 * 149 not owned shows "149 Л" in Russian.
 */
@Composable
private fun GameCard(game: TvGame, onOpen: () -> Unit) {
    Button(
        onClick = onOpen,
        modifier = Modifier.width(200.dp).tap(onOpen),
        colors = ButtonDefaults.colors(containerColor = card, contentColor = textBright),
    ) {
        Column {
            // The ratio is width over height, so height is 0.72 of the width, 144 dp on a 200 dp
            // card; the box keeps that size without a cover, so cards stay aligned.
            Box(Modifier.fillMaxWidth().aspectRatio(1f / 0.72f).background(imageBg)) {
                game.cover?.let {
                    AsyncImage(model = it, contentDescription = game.title,
                        modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                }
            }
            Spacer(Modifier.height(8.dp))
            Text(game.title, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                when {
                    game.owned -> tr("В библиотеке", "Owned")
                    game.price > 0 -> "${game.price} " + tr("Л", "L")
                    else -> tr("Бесплатно", "Free")
                },
                color = if (game.owned) accent else hint, fontSize = 16.sp,
            )
        }
    }
}
