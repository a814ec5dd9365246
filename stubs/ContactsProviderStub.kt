// Stand-in for the device's contacts provider on in-memory SQLite; each raw contact is its own contact.
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

/**
 * No permission checks here, unlike the contacts provider, which requires READ_CONTACTS and
 * WRITE_CONTACTS.
 */
class ContactsProviderStub : ContentProvider() {
    private val db = SQLiteDatabase.create(null)

    override fun onCreate(): Boolean {
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, starred INTEGER DEFAULT 0)")
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT)")
        db.execSQL("CREATE VIEW contacts AS SELECT _id, starred FROM raw_contacts")
        return true
    }

    // A uri that ends in an id selects that row alone.
    private fun <T> on(uri: Uri, selection: String?, args: Array<String>?, run: (String, String?, Array<String>?) -> T): T {
        val table = uri.pathSegments[0]
        val id = uri.pathSegments.getOrNull(1) ?: return run(table, selection, args)
        return run(table, "_id = ?" + (selection?.let { " AND ($it)" } ?: ""), arrayOf(id) + args.orEmpty())
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        on(uri, selection, args) { table, where, whereArgs -> db.query(table, projection, where, whereArgs, null, null, order) }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val table = uri.pathSegments[0]
        val id = db.insertOrThrow(table, null, values)
        if (table == "raw_contacts") db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", arrayOf(id))
        return ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) =
        on(uri, selection, args) { table, where, whereArgs -> db.update(table, values, where, whereArgs) }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) =
        on(uri, selection, args) { table, where, whereArgs -> db.delete(table, where, whereArgs) }

    /**
     * Always null here, whereas the contacts provider gives each uri's MIME type.
     */
    override fun getType(uri: Uri): String? = null
}
