/*
 * Polls for a newer app version while the banner is composed and, when one is found, shows a row
 * with its name, a status note and an Update button. Pressing the button checks install permission
 * through Store, downloads through Updater while writing progress into the note, then passes the
 * file to Store.install. The busy flag is shared by the poll loop and both click paths, so neither
 * a new check nor a second download starts while one runs.
 */
package ru.drabera.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.drabera.tv.Store
import ru.drabera.tv.TvUpdate
import ru.drabera.tv.Updater
import ru.drabera.tv.tr

// Banner shown when a newer version is published; downloads it and hands it to the installer.
@Composable
fun UpdateBanner(store: Store) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var upd by remember { mutableStateOf<TvUpdate?>(null) }
    var busy by remember { mutableStateOf(false) }
    var note by remember { mutableStateOf("") }

    // Keyed on Unit, the loop starts once when the banner enters composition, checks at once, and
    // is cancelled when the banner leaves.
    LaunchedEffect(Unit) {
        while (true) {
            // Skipping the check while busy keeps the shown version from changing during a
            // download.
            if (!busy) upd = Updater.check(context)
            delay(6 * 60 * 60_000L) // re-check every 6 h
        }
    }

    // With no update known, the composable returns here and draws nothing.
    val update = upd ?: return
    fun install() = scope.launch {
        // Without permission the user is sent to the settings screen and must press Update again;
        // no download starts.
        if (!store.canInstall()) {
            note = tr("Разрешите «Лимбо» устанавливать приложения и нажмите «Обновить» ещё раз",
                "Allow Limbo to install apps, then press “Update” again")
            store.openInstallPermission()
            return@launch
        }
        busy = true; note = tr("Загрузка… 0 %", "Downloading… 0%")
        try {
            // The callback gets a fraction, which is truncated to a whole percent: 0.437 shows as
            // 43 %.
            val file = Updater.download(context, update) { f ->
                note = tr("Загрузка… ", "Downloading… ") + (f * 100).toInt() + " %"
            }
            note = ""
            store.install(file)
        } catch (e: Exception) {
            // The exception's own message is preferred; the fixed text is only a fallback.
            note = e.message ?: tr("Не удалось скачать обновление", "Could not download the update")
        } finally {
            // This is reset in finally so that a failed download still lets the user retry.
            busy = false
        }
    }

    Row(
        modifier = Modifier.fillMaxWidth().background(warnBg).padding(horizontal = 24.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(tr("Вышла версия ", "Version ") + update.name + tr("", " is available"), color = textBright, fontSize = 18.sp)
        if (note.isNotEmpty()) {
            Text(note, color = hint, fontSize = 16.sp)
        }
        Button(
            onClick = { if (!busy) install() },
            modifier = Modifier.tap { if (!busy) install() },
            colors = ButtonDefaults.colors(containerColor = warn, contentColor = black),
        ) { Text(tr("Обновить", "Update"), fontSize = 17.sp) }
    }
}
