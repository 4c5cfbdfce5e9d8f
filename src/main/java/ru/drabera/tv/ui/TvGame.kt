/*
 * Maps one JSON object from the API into an immutable TvGame, with defaults for absent fields and
 * the cover passed through Api.abs.
 */
package ru.drabera.tv.ui

import org.json.JSONObject
import ru.drabera.tv.Api

data class TvGame(
    val id: Int, val title: String, val description: String, val price: Int,
    val type: String, val version: String, val sizeMb: Double, val owned: Boolean,
    val cover: String?, val age: String?,
) {
    companion object {
        /**
         * Only id is required, because getInt throws JSONException if it is missing; cover_url
         * takes priority over cover_path, and age becomes null when blank or the text "null".
         */
        fun from(j: JSONObject) = TvGame(
            id = j.getInt("id"),
            title = j.optString("title"),
            description = j.optString("description"),
            price = j.optInt("price"),
            type = j.optString("type", "game"),
            version = j.optString("version"),
            sizeMb = j.optDouble("size_mb", 0.0),
            owned = j.optBoolean("owned"),
            cover = Api.abs(j.optString("cover_url").ifBlank { j.optString("cover_path") }),
            age = j.optString("age").ifBlank { null }?.takeIf { it != "null" },
        )
    }
}
