/*
 * Turns the "now playing" marker that Store.launch leaves into a play session and sends every
 * queued session to the server. flush first requires Api.token; without it, nothing is read, so
 * the marker and the queue stay untouched until a later call. A valid new session is appended to
 * the stored queue, and each entry is posted separately. Only entries that failed with 5xx, 401 or
 * a non-API exception are written back through Store.savePending.
 */
package ru.drabera.tv

import org.json.JSONArray
import org.json.JSONObject

/**
 * Учёт времени игры на телевизоре. Фиксируем WALL-CLOCK время от "Играть"
 * до следующего открытия лаунчера.
 *
 * - Отправка может упасть (сеть, 5xx, 401) — такие сессии остаются в очереди
 *   и отправляются при следующем открытии; в очереди храним не больше KEEP.
 * - Если время за пределами [0; 12 часов] — сессию выкидываем.
 */
object Playtime {
    private const val KEEP = 50 // сколько неотправленных сессий храним
    private const val MIN_SEC = 10L // ниже — только шум, не шлём
    /**
     * Longer play is capped, not dropped: a 5-hour gap (18000 s) is sent as 14400 seconds.
     */
    private const val MAX_SEC = 14400L // 4 ч: больше за одну игру не берём
    /**
     * A gap above this, or a negative gap from a clock moved backwards, discards the session.
     */
    private const val GAP_MAX_MS = 12L * 3600_000L // 12 ч — подозрительно большая

    suspend fun flush(store: Store) {
        if (Api.token == null) return
        val pend = store.pendingSessions()
        // takePlaying clears the marker even when the checks below reject the session, so one
        // start is never reported twice.
        val play = store.takePlaying()
        if (play != null) {
            val (gid, start) = play
            val gap = System.currentTimeMillis() - start
            val sec = minOf(gap / 1000, MAX_SEC)
            // Example: start 30 s ago gives gap 30000 and sec 30, which is kept; 5 s gives sec 5,
            // which is dropped; 13 h is outside the range and dropped.
            if (gap in 0..GAP_MAX_MS && sec >= MIN_SEC) {
                pend.put(JSONObject().put("game_id", gid).put("seconds", sec).put("started_at", start))
            }
        }
        val keep = JSONArray()
        for (i in 0 until pend.length()) {
            val s = pend.getJSONObject(i)
            try {
                // One failed post does not stop the loop; later entries are still tried.
                Api.call("POST", "/launcher/tv/playtime/", s)
            } catch (e: ApiError) {
                // 5xx и 401 — вернём в очередь и попробуем снова.
                // Остальные ошибки сервера — выкинем, чтобы не залипло.
                if (e.code >= 500 || e.code == 401) keep.put(s)
            } catch (e: Exception) {
                // прочие ошибки (например, нет сети) — вернём как есть
                keep.put(s)
            }
        }
        // чтобы хранилище не разрасталось бесконечно — храним только последние KEEP.
        while (keep.length() > KEEP) keep.remove(0)
        // Saving replaces the whole stored queue, so posted and dropped entries vanish. Because
        // the new session sits at the end, the trimming above removes the oldest entries first: 53
        // kept entries lose the first 3.
        store.savePending(keep)
    }
}
