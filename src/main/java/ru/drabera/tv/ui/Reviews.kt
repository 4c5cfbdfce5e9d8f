/*
 * Loads the reviews for one game and shows a summary line, the user's own review state or a
 * vote-and-text form, and then a short list of reviews. Loading runs in a LaunchedEffect keyed on
 * gameId and reload, and it fills data plus the form's vote and text from the "mine" object. A
 * successful POST clears editing and increments reload, so the block fetches again and shows the
 * published state.
 */
package ru.drabera.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.Text
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.drabera.tv.Api
import ru.drabera.tv.tr

// Отзывы об игре (android tv) через /media/reviews/<id>/.
@Composable
fun ReviewsBlock(gameId: Int) {
    // Stays null until a fetch succeeds; a failed or non-object response also sets it back to
    // null, which hides the whole block.
    var data by remember { mutableStateOf<JSONObject?>(null) }
    // Only bumped after a successful POST; each change restarts the loading effect.
    var reload by remember { mutableIntStateOf(0) }
    var vote by remember { mutableStateOf<Boolean?>(null) }
    var text by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Lets a user who already has a review reopen the form; it is reset after a save.
    var editing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(gameId, reload) {
        data = runCatching { Api.call("GET", "/media/reviews/$gameId/?limit=$SHOW") }.getOrNull()
        // Prefills the form from the user's existing review on every load, overwriting whatever
        // was typed before.
        data?.optJSONObject("mine")?.let {
            vote = it.optBoolean("recommended")
            text = it.optString("text")
        }
    }

    // Nothing is drawn while loading or after a failed fetch.
    val d = data ?: return
    Column(Modifier.fillMaxWidth()) {
        Text(tr("ОТЗЫВЫ · ANDROID · TV", "REVIEWS · ANDROID · TV"), color = hint, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))

        val sum = d.optJSONObject("summary")
        val cnt = sum?.optInt("count") ?: 0
        // The label counts as absent when it is blank or the literal text "null", which optString
        // returns for a JSON null.
        val lbl = sum?.optString("label")?.takeIf { it.isNotBlank() && it != "null" }
        // Example: count 12, label "Positive", percent 75 gives "Positive · 75 % of 12", drawn in
        // accent because a label is present and 75 >= 70.
        val lead = when {
            cnt == 0 -> tr("Отзывов пока нет", "No reviews yet")
            lbl != null -> "$lbl · ${sum.optInt("percent")} % " + tr("из", "of") + " $cnt"
            else -> tr("Отзывов: ", "Reviews: ") + cnt
        }
        Text(lead, color = if (lbl != null && (sum?.optInt("percent") ?: 0) >= 70) accent else textMain, fontSize = 18.sp)
        Spacer(Modifier.height(12.dp))

        val mine = d.optJSONObject("mine")
        val canWrite = d.optBoolean("can_write")
        when {
            // An own review takes priority over the form unless editing is on; a hidden review
            // shows only a notice and no edit button.
            mine != null && !editing -> if (mine.optBoolean("hidden"))
                Text(tr("Ваш отзыв скрыт администратором", "Your review was hidden by an administrator"), color = dangerText, fontSize = 16.sp)
            else Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(tr("Ваш отзыв опубликован", "Your review is published"), color = hint, fontSize = 16.sp)
                Button(onClick = { editing = true }, modifier = Modifier.tap { editing = true }) { Text(tr("Изменить", "Edit"), fontSize = 16.sp) }
            }
            // When writing is not allowed, the server's why_not text is shown if it is non-blank;
            // otherwise this branch draws nothing.
            !canWrite && !editing -> d.optString("why_not").takeIf { it.isNotBlank() }
                ?.let { Text(it, color = hint, fontSize = 16.sp) }
            else -> {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The selected choice gets an accent or danger border; the unselected one uses
                    // the bg colour for its border.
                    Button(onClick = { vote = true }, modifier = Modifier.tap { vote = true }
                        .border(2.dp, if (vote == true) accent else bg, RoundedCornerShape(24.dp))) { Text(tr("Рекомендую", "Recommend"), fontSize = 16.sp) }
                    Button(onClick = { vote = false }, modifier = Modifier.tap { vote = false }
                        .border(2.dp, if (vote == false) danger else bg, RoundedCornerShape(24.dp))) { Text(tr("Не рекомендую", "Not recommended"), fontSize = 16.sp) }
                }
                Spacer(Modifier.height(10.dp))
                // An edit that would push the text past 3000 characters is dropped whole, not
                // truncated; a paste reaching 3001 characters leaves the text unchanged.
                BasicTextField(
                    value = text, onValueChange = { if (it.length <= 3000) text = it },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 90.dp)
                        .background(field, RoundedCornerShape(8.dp)).border(1.dp, borderStrong, RoundedCornerShape(8.dp))
                        .padding(12.dp),
                    textStyle = TextStyle(color = textBright, fontSize = 18.sp),
                    cursorBrush = SolidColor(accent),
                    decorationBox = { inner ->
                        if (text.isEmpty()) Text(tr("Что понравилось, что нет", "What you liked and what you didn't"), color = textMuted, fontSize = 18.sp)
                        inner()
                    }
                )
                Spacer(Modifier.height(10.dp))
                // Ignored while a request is in flight; without a chosen vote it only shows a
                // prompt, otherwise it posts the vote and the trimmed text.
                val send: () -> Unit = {
                    if (!busy) {
                        if (vote == null) {
                            msg = tr("Выберите: рекомендуете или нет", "Choose: recommend or not")
                        } else {
                            scope.launch {
                                busy = true; msg = ""
                                try {
                                    Api.call("POST", "/media/reviews/$gameId/",
                                        JSONObject().put("recommended", vote).put("text", text.trim()))
                                    // editing is cleared before the reload so the refetched data
                                    // shows the published state instead of the form.
                                    editing = false; reload++
                                } catch (e: Exception) { msg = e.message ?: "" }
                                busy = false
                            }
                        }
                    }
                }
                Button(onClick = send, modifier = Modifier.tap(send)) {
                    // The label depends on whether the user already has a review.
                    Text(if (mine != null) tr("Сохранить", "Save") else tr("Опубликовать", "Publish"), fontSize = 16.sp)
                }
                if (msg.isNotEmpty()) { Spacer(Modifier.height(6.dp)); Text(msg, color = dangerText, fontSize = 16.sp) }
            }
        }

        val items = d.optJSONArray("items")
        // Reviews are drawn in the order the server returns them, at most SHOW of them as
        // requested.
        if (items != null) for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            Spacer(Modifier.height(14.dp))
            Column(Modifier.fillMaxWidth().background(panel, RoundedCornerShape(8.dp)).padding(14.dp)) {
                // A missing field reads as false, so such a review shows as "Not recommended".
                val rec = item.optBoolean("recommended")
                Text((if (rec) tr("Рекомендую", "Recommended") else tr("Не рекомендую", "Not recommended"))
                    + "  ·  " + item.optString("author"),
                    color = if (rec) accent else dangerText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                // Long review texts are cut to six lines with an ellipsis.
                Text(item.optString("text"), color = textMain, fontSize = 16.sp, maxLines = 6, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/**
 * Sent as the limit query parameter on each fetch.
 */
private const val SHOW = 5
