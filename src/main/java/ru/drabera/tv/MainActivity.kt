/*
 * Hosts the TV app's whole Compose UI. onCreate first initializes Api, builds Store and copies the
 * saved token into Api, then shows an update banner above either the login or the home screen. An
 * authed flag picks which screen shows. Login writes the token to Store and Api, and logout clears
 * both, so the two stay in step. On each resume, playtime is flushed through Store in a coroutine,
 * one flush at a time.
 */
package ru.drabera.tv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import androidx.tv.material3.Text
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.drabera.tv.ui.HomeScreen
import ru.drabera.tv.ui.LimboTheme
import ru.drabera.tv.ui.LoginScreen
import ru.drabera.tv.ui.UpdateBanner
import ru.drabera.tv.ui.bg
import ru.drabera.tv.ui.hint

class MainActivity : ComponentActivity() {
    private lateinit var store: Store
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Store must exist before setContent because every screen reads it, and Api.token is set
        // here so the first requests carry any saved session.
        Api.init(this); store = Store(this); Api.token = store.token
        setContent {
            LimboTheme {
                Box(Modifier.fillMaxSize().background(bg)) {
                    Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
                        UpdateBanner(store)
                        Box(modifier = Modifier.weight(1f)) {
                            // The flag starts true only when a token was stored. After that, only
                            // the two callbacks below change it.
                            val authed = remember { mutableStateOf(store.token != null) }
                            // Keying remember on the activity keeps one callback instance across
                            // recompositions.
                            if (!authed.value) LoginScreen(remember(this@MainActivity) {{ t, u -> store.token = t; store.username = u; Api.token = t; authed.value = true }})
                            else HomeScreen(store, remember(this@MainActivity) {{ store.logout(); Api.token = null; authed.value = false }})
                        }
                    }
                    // версия в углу
                    Text(Api.APP_VERSION, modifier = Modifier.align(Alignment.BottomStart).windowInsetsPadding(WindowInsets.safeDrawing).padding(start = 12.dp, bottom = 6.dp), color = hint, fontSize = 12.sp)
                }
            }
        }
    }
    /**
     * The isInitialized check keeps flush from touching store before onCreate has assigned it.
     */
    override fun onResume() { super.onResume(); if (::store.isInitialized) lifecycleScope.launch { flushing.withLock { Playtime.flush(store) } } }
}

/** One flush at a time: a resume during a slow flush waits for it instead of posting its queue again. */
private val flushing = Mutex()
