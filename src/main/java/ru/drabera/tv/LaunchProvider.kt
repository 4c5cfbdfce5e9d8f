/*
 * Hands an installed Limbo game the launch token that Store.launch put into its start intent.
 * issue keeps a fresh random token bound to the game's package in the private preferences file
 * "limbo_launch". A game queries content://<package>.launch/<token> once: if the token was issued
 * to the calling package and that package is one of Store.installedPackages(), the token is spent
 * and the row tells it is valid and for which user. Anything else gets no row.
 */
package ru.drabera.tv

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import java.security.SecureRandom

class LaunchProvider : ContentProvider() {
    companion object {
        private const val PREFS = "limbo_launch"

        fun issue(ctx: Context, pkg: String): String {
            val token = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(token, pkg).apply()
            return token
        }
    }

    override fun onCreate(): Boolean = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val rows = MatrixCursor(arrayOf("valid", "username"))
        val ctx = context ?: return rows
        val token = uri.lastPathSegment ?: return rows
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val pkg = prefs.getString(token, null) ?: return rows
        val store = Store(ctx)
        if (pkg != callingPackage || pkg !in store.installedPackages()) return rows
        prefs.edit().remove(token).apply()
        rows.addRow(arrayOf<Any>(1, store.username))
        return rows
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
