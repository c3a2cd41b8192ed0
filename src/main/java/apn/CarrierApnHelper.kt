/*
 * Keeps the fixed carrier APN in the system APN table, at one row per SIM operator, through the
 * telephony content provider. addApnIfNotExists maps a subscription to its SIM operator code and
 * inserts only when no row has both the APN and that code. queryApns lists the APN's rows for
 * every operator together, and onApnDeleted only notifies the table's observers.
 */
package apn

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.provider.Telephony.Carriers
import android.telephony.TelephonyManager

// Keeps the carrier's own APN in the phone's APN list.
class CarrierApnHelper(private val context: Context) {

    fun resolver(): ContentResolver = context.contentResolver

    // The rows that hold the carrier's APN; more than one means a duplicate.
    fun queryApns(): Cursor? =
        resolver().query(Carriers.CONTENT_URI, arrayOf(Carriers._ID), "${Carriers.APN} = ?", arrayOf(APN), null)

    // Adds the carrier's APN for the subscription's SIM operator; answers the new row's id, or null
    // when that operator already has it.
    fun addApnIfNotExists(subscriptionId: Int): String? {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // A SIM with no operator code gives "", so both the lookup and any new row use an empty
        // code.
        val numeric = tm.createForSubscriptionId(subscriptionId).simOperator ?: ""
        val exists = resolver().query(
            Carriers.CONTENT_URI, arrayOf(Carriers._ID),
            "${Carriers.APN} = ? AND ${Carriers.NUMERIC} = ?", arrayOf(APN, numeric), null
        )?.use { it.count > 0 } ?: false
        if (exists) return null
        val values = ContentValues().apply {
            put(Carriers.NAME, NAME)
            put(Carriers.APN, APN)
            put(Carriers.TYPE, TYPE)
            put(Carriers.NUMERIC, numeric)
            put(Carriers.MCC, numeric.take(3))
            // A five-digit code such as 44120 splits into MCC 441 and MNC 20.
            put(Carriers.MNC, numeric.drop(3))
        }
        // Answers the id at the end of the new row's uri, so .../carriers/2 gives "2".
        return resolver().insert(Carriers.CONTENT_URI, values)?.lastPathSegment
    }

    fun onApnDeleted() = resolver().notifyChange(Carriers.CONTENT_URI, null)

    private companion object {
        const val NAME = "Carrier"
        const val APN = "carrier.apn"
        const val TYPE = "default,supl"
    }
}
