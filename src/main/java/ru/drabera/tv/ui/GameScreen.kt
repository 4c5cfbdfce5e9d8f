/*
 * Shows one game's detail page and drives a single main button whose action depends on state.
 * Before the game is owned, the button adds it to the library with a POST, asking for a second
 * press when the game is paid. Once owned, it downloads the APK with progress, stores the package
 * name read from the file with the game's version (an update's version once its build is
 * installed), and hands the file to installation. When installed and
 * current, it launches the game. A polling effect refreshes the installed flag every two seconds,
 * so the label follows installs completed on the TV's own screen.
 */
package ru.drabera.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.drabera.tv.Api
import ru.drabera.tv.Store
import ru.drabera.tv.tr

// Карточка игры: получение, скачивание, установка и запуск одной кнопкой.

@Composable
fun GameScreen(store: Store, game: TvGame, onBack: () -> Unit, onChanged: () -> Unit) {
    // Seeded from the game once and flipped locally after a successful purchase, so the button
    // moves on without reloading the game.
    var owned by remember { mutableStateOf(game.owned) }
    var installed by remember { mutableStateOf(store.isInstalled(game.id)) }
    var busy by remember { mutableStateOf(false) }
    // A negative value means no percentage is shown; the label shows a percentage only while busy
    // and this is at least zero.
    var progress by remember { mutableFloatStateOf(-1f) }
    var info by remember { mutableStateOf("") }
    // Arms the second press for paid games and is cleared only after the purchase succeeds.
    var confirm by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    var tick by remember { mutableIntStateOf(0) }

    // раз в 2 секунды переопрашиваем, установлена ли игра
    // и записываем версию обновления, когда система поставила скачанную сборку
    LaunchedEffect(Unit) { while (true) { delay(2000); store.applyUpdate(game.id); installed = store.isInstalled(game.id); tick++ } }

    val focus = remember { FocusRequester() }
    // Wrapped so that a failed focus request cannot crash the effect.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    // Reading tick makes each poll recompose, so the stored version is read again.
    tick
    // An update is offered only when a stored version exists and differs, so stored "1.0" against
    // game version "1.1" gives Update, while no stored version gives Play.
    val updateAvailable = installed && store.versionOf(game.id) != null &&
            store.versionOf(game.id) != game.version

    fun buyAndInstall() {
        // Ignores presses while a purchase or download is running, so requests never overlap.
        if (busy) return
        // платная: первый клик — подтверждение списания, второй — покупка
        if (!owned && game.price > 0 && !confirm) { confirm = true; return }

        if (!owned) {
            scope.launch {
                busy = true; info = ""
                try {
                    Api.call("POST", "/library/${game.id}/")
                    owned = true
                    confirm = false
                    // Lets the caller refresh its own data after the library changes.
                    onChanged()
                    info = tr("Игра в библиотеке", "The game is in your library")
                } catch (e: Exception) {
                    // A failure without a message leaves info empty, which hides the message line.
                    info = e.message ?: ""
                }
                busy = false
            }
            return
        }

        if (installed && !updateAvailable) {
            if (!store.launch(game.id)) info = tr("Не удалось запустить игру", "Could not start the game")
            return
        }

        scope.launch {
            // Checked before busy is set, so after granting permission the user can simply press
            // again.
            if (!store.canInstall()) {
                info = tr(
                    "Разрешите Лимбо устанавливать приложения и нажмите кнопку ещё раз",
                    "Allow Limbo to install apps and press the button again",
                )
                store.openInstallPermission()
                return@launch
            }
            // Setting progress to zero switches the label to "Downloading 0 %" at once.
            busy = true; info = ""; progress = 0f
            try {
                val file = store.apkFile(game.id)
                // The label multiplies each reported value by 100, so 0.375 shows as 37 %.
                Api.download("/media/tv/download/${game.id}/", file) { p -> progress = p }
                // имя пакета берём из самого APK
                val pkg = store.packageInApk(file)
                    ?: throw Exception(tr("Файл повреждён — попробуйте ещё раз", "The file is damaged — try again"))
                // A first install is stored before installing, so once the package is reported
                // installed, versionOf matches game.version and the button shows Play. An update's
                // version is stored only when the polling above finds its build installed, so a
                // cancelled or failed install still offers Update.
                if (installed) store.rememberUpdate(game.id, game.version) else store.remember(game.id, pkg, game.version)
                // Reset before installing so the label leaves the percentage while installation is
                // pending.
                progress = -1f
                store.install(file)
                info = tr("Подтвердите установку на экране телевизора", "Confirm the installation on the TV screen")
            } catch (e: Exception) {
                info = e.message ?: tr("Не удалось скачать", "Download failed")
                progress = -1f
            }
            busy = false
        }
    }

    // Branch order matters: ownership cases come first, so an unowned game never shows progress,
    // and an active download outranks Play and Update.
    val label = when {
        !owned && confirm -> tr("Получить за ${game.price} Л — нажмите ещё раз",
            "Get for ${game.price} L — press again")
        !owned && game.price > 0 -> tr("Получить за ${game.price} Л", "Get for ${game.price} L")
        !owned -> tr("Получить", "Get")
        busy && progress >= 0f -> tr("Загрузка ", "Downloading ") + "${(progress * 100).toInt()} %"
        installed && !updateAvailable -> tr("Играть", "Play")
        updateAvailable -> tr("Обновить", "Update")
        else -> tr("Скачать и установить", "Download and install")
    }

    Row(
        modifier = Modifier.fillMaxSize().background(bg).padding(48.dp),
        horizontalArrangement = Arrangement.spacedBy(40.dp),
    ) {
        // обложка: высота — 0.72 ширины
        Box(
            modifier = Modifier.width(420.dp).aspectRatio(1f / 0.72f).background(panel),
        ) {
            game.cover?.let {
                AsyncImage(model = it, contentDescription = game.title,
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
        }

        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            Text(game.title, fontSize = 36.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            // Missing parts are dropped by listOfNotNull, and the size is omitted when it is not
            // positive. "%.0f" rounds, so 12.6 becomes "13 MB".
            Text(
                listOfNotNull(
                    game.age, tr("версия ", "version ") + game.version,
                    if (game.sizeMb > 0) "%.0f ".format(game.sizeMb) + tr("МБ", "MB") else null,
                ).joinToString("  ·  "),
                fontSize = 18.sp, color = hint,
            )
            Spacer(Modifier.height(24.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // The focus requester places the initial focus on this button, so it can be
                // pressed as soon as the screen opens.
                Button(onClick = ::buyAndInstall, modifier = Modifier.focusRequester(focus).tap(::buyAndInstall)) {
                    Text(label, fontSize = 20.sp)
                }
                Button(onClick = onBack, modifier = Modifier.tap(onBack)) { Text(tr("Назад", "Back")) }
            }
            // The spacer and message appear only when there is something to say.
            if (info.isNotEmpty()) {
                Spacer(Modifier.height(16.dp))
                Text(info, fontSize = 18.sp, color = accent)
            }
            Spacer(Modifier.height(24.dp))
            Text(game.description, fontSize = 18.sp, color = hint)

            Spacer(Modifier.height(32.dp))
            ReviewsBlock(game.id)
            Spacer(Modifier.height(24.dp))
        }
    }
}
