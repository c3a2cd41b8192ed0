// Plain stand-in for the phone's telephony content provider (authority "telephony"), which holds
// the APNs: an SQLite table with just the columns the app writes and reads.
package telephony

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri

class TelephonyProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = object : SQLiteOpenHelper(context, null, null, 1) {
            override fun onCreate(db: SQLiteDatabase) = db.execSQL(
                "CREATE TABLE carriers (_id INTEGER PRIMARY KEY, name TEXT, apn TEXT, type TEXT, " +
                    "numeric TEXT, mcc TEXT, mnc TEXT)"
            )

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }.writableDatabase
        return true
    }

    /**
     * The uri is ignored, so a row uri queries the whole table, unlike the platform provider.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) =
        db.query("carriers", projection, selection, selectionArgs, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insert("carriers", null, values))

    /**
     * Deletes without notifying observers or checking WRITE_APN_SETTINGS, and the platform
     * provider does both.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) =
        db.delete("carriers", selection, selectionArgs)

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) =
        db.update("carriers", values, selection, selectionArgs)

    override fun getType(uri: Uri): String? = null
}
