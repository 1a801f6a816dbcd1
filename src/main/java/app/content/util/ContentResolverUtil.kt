/*
 * Looks up a value in a key/value table exposed by a content provider: the rows are scanned for
 * the first whose column 0 equals the key, and that row's column 1 is returned, or null when
 * nothing matches or the cursor is null.
 */
package app.content.util

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.util.Log

object ContentResolverUtil {

    private val tag = ContentResolverUtil::class.java.simpleName

    private fun findValue(resolver: ContentResolver, uri: Uri, key: String?, reader: (Cursor) -> Any?): Any? {
        val cursor = resolver.query(uri, null, null, null, null)

        var value: Any? = null
        cursor?.run {
            while (moveToNext()) {
                // Kotlin's nullable equals lets a null key match a row whose column 0 is null.
                if (key.equals(getString(0))) {
                    value = reader(cursor)
                    Log.d(tag, "value : $value")
                    break
                }

            }
            close()
        }
        return value
    }

    fun queryString(resolver: ContentResolver, uri: Uri, key: String?): String? {
        return findValue(resolver, uri, key) {
            it.getString(1)
        } as? String?
    }
}
