/*
 * Sends channel calls to the handlers MainActivity registers, with Robolectric shadows in place of
 * telephony, subscriptions, permissions and storage. Each test sets shadow state before the call
 * it affects, because the reply is read as soon as invokeMethod returns. The APN tests run against
 * the SQLite TelephonyProvider that is registered before each test.
 */
package app.telephony

import android.Manifest.permission.READ_PHONE_STATE
import android.content.Context
import android.database.ContentObserver
import android.os.Environment
import android.provider.Settings
import android.provider.Telephony.Carriers
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import jp.linemo.app.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowSubscriptionManager
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import telephony.TelephonyProvider

// The jobs of the four channels, sent from a started MainActivity as the Dart screens send them.
@RunWith(RobolectricTestRunner::class)
class SimCallHandlerTest {
    private lateinit var activity: MainActivity
    private lateinit var tm: TelephonyManager

    @Before
    fun start() {
        // Serves Carriers.CONTENT_URI's authority from the SQLite provider, so each test starts
        // with an empty APN table and ids count from 1.
        Robolectric.setupContentProvider(TelephonyProvider::class.java, "telephony")
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        tm = activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    }

    /**
     * The pairs become the call's argument map, and a name left out reads as null in the handler.
     */
    private fun call(channel: String, method: String?, vararg args: Pair<String, Any?>) =
        activity.engine.invokeMethod(channel, method, mapOf(*args))

    /**
     * Fails the test unless the reply is a success, then gives its value.
     */
    private fun answer(channel: String, method: String?, vararg args: Pair<String, Any?>) =
        call(channel, method, *args).run { assertEquals("success", kind); value }

    private fun grant(granted: Boolean) = shadowOf(activity.application).run {
        if (granted) grantPermissions(READ_PHONE_STATE) else denyPermissions(READ_PHONE_STATE)
    }

    // A TelephonyManager bound to subId with the given SIM operator, as createForSubscriptionId gives.
    private fun sim(subId: Int, numeric: String, name: String = "") = TelephonyManager(activity, subId).also {
        shadowOf(it).setSimOperator(numeric)
        shadowOf(it).setSimOperatorName(name)
        // Makes tm.createForSubscriptionId(subId) return this manager, so it must run before the
        // call that reads the operator.
        shadowOf(tm).setTelephonyManagerForSubscriptionId(subId, it)
    }

    private fun apnRows() = activity.contentResolver.query(Carriers.CONTENT_URI, null, null, null, null)!!.use { it.count }

    @Test
    fun freeDiskSpaceIsMegabytesAvailable() {
        // registerStats takes the block count, free blocks and available blocks; with
        // Robolectric's 4096-byte blocks, 1000 available blocks give 1000 × 4096 / 1048576 =
        // 3.90625 megabytes.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000, 1000, 1000)
        assertEquals(1000 * 4096 / 1048576.0, answer("device", "getFreeDiskSpace"))
    }

    @Test
    fun sdkVersionsComeFromTheManifest() {
        assertEquals(31, answer("device", "getMinSdkVersion"))
        assertEquals(34, answer("device", "getTargetSdkVersion"))
    }

    @Test
    fun carrierPrivileges() {
        shadowOf(tm).setHasCarrierPrivileges(true)
        assertEquals(true, answer("device", "hasCarrierPrivileges"))
    }

    @Test
    fun esimSubscriptionIdsNeedPhoneState() {
        // Only subscription 2 is embedded, so it alone is expected once READ_PHONE_STATE is
        // granted, and without it the list is empty.
        shadowOf(activity.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo(),
            SubscriptionInfoBuilder.newBuilder().setId(2).setIsEmbedded(true).buildSubscriptionInfo()
        )
        grant(false)
        assertEquals(emptyList<Int>(), answer("device", "getEsimSubscriptionIds"))
        grant(true)
        assertEquals(listOf(2), answer("device", "getEsimSubscriptionIds"))
    }

    @Test
    fun phoneStateIsRequestedOnlyWhenNotGranted() {
        grant(true)
        assertEquals(null, answer("device", "requestPhoneStatePermission"))
        // With the permission held no request is made, yet the call still answers null.
        assertEquals(null, shadowOf(activity).lastRequestedPermission)
        grant(false)
        assertEquals(null, answer("device", "requestPhoneStatePermission"))
        assertEquals(listOf(READ_PHONE_STATE), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun activeDataSimOperatorIsTheDefaultDataSubscriptions() {
        // Only subscription 2 has a manager with an operator name, and it is the default data
        // subscription.
        sim(2, "44020", "Operator B")
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(2)
        assertEquals("Operator B", answer("device", "getActiveDataSimOperator"))
    }

    @Test
    fun missingOrUnknownMethodsAreNotImplemented() {
        // A call with no method name on the device channel is also expected to be not implemented.
        for ((channel, method) in listOf("apn" to "x", "device" to null, "device" to "x", "settings" to "x", "connection" to "x"))
            assertEquals("notImplemented", call(channel, method).kind)
    }

    @Test
    fun settingsScreensAreStarted() {
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(2)
        assertEquals(true, answer("settings", "openSimSettings"))
        assertEquals("android.settings.MANAGE_ALL_SIM_PROFILES_SETTINGS", shadowOf(activity).nextStartedActivity.action)
        assertEquals(true, answer("settings", "openApnSettings"))
        // The APN screen gets the default data subscription id, 2, under sub_id, with the
        // subsetting flag set.
        shadowOf(activity).nextStartedActivity.run {
            assertEquals(Settings.ACTION_APN_SETTINGS, action)
            assertEquals(true, getBooleanExtra(":settings:show_fragment_as_subsetting", false))
            assertEquals(2, getIntExtra("sub_id", -1))
        }
        // The network screen takes the caller's subscriptionId, and without one the call answers
        // false.
        assertEquals(true, answer("settings", "openNetworkSettings", "subscriptionId" to 3))
        shadowOf(activity).nextStartedActivity.run {
            assertEquals("android.settings.NETWORK_OPERATOR_SETTINGS", action)
            assertEquals(3, getIntExtra("android.provider.extra.SUB_ID", -1))
        }
        assertEquals(false, answer("settings", "openNetworkSettings"))
    }

    @Test
    fun cellularNetworkIsConnectedOnlyForTheBoundSubscription() {
        grant(true)
        // Subscription 1 is the default, and tm reports data as allowed, enabled and connected.
        ShadowSubscriptionManager.setDefaultSubscriptionId(1)
        shadowOf(tm).run {
            setIsDataConnectionAllowed(true)
            setDataEnabled(true)
            setDataState(TelephonyManager.DATA_CONNECTED)
        }
        assertEquals(true, answer("connection", "findCellularNetWorkConnected", "subscriptionId" to 1))
        // Any other id, or none, is expected to answer false even though data is connected.
        assertEquals(false, answer("connection", "findCellularNetWorkConnected", "subscriptionId" to 2))
        assertEquals(false, answer("connection", "findCellularNetWorkConnected"))
        grant(false)
        // Without READ_PHONE_STATE, the same subscription answers false.
        assertEquals(false, answer("connection", "findCellularNetWorkConnected", "subscriptionId" to 1))
    }

    @Test
    fun defaultDataSubscriptionId() {
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(3)
        assertEquals(3, answer("connection", "getDefaultDataSubscriptionId"))
    }

    @Test
    fun apnIsAddedOncePerSimOperator() {
        sim(1, "44010")
        sim(2, "44120")
        // Operators 44010 and 44120 each get a row, with ids 1 and 2 in insert order. Asking again
        // for subscription 1 finds its row and answers null.
        assertEquals("1", answer("apn", "addApnIfNotExists", "subscriptionId" to 1))
        assertEquals("2", answer("apn", "addApnIfNotExists", "subscriptionId" to 2))
        assertEquals(null, answer("apn", "addApnIfNotExists", "subscriptionId" to 1))
        // With no subscriptionId, the call answers null and no third row appears.
        assertEquals(null, answer("apn", "addApnIfNotExists"))
        assertEquals(2, apnRows())
        // Row 2's code 44120 is split into MCC 441 and MNC 20.
        activity.contentResolver.query(Carriers.CONTENT_URI, arrayOf(Carriers.MCC, Carriers.MNC), "_id = 2", null, null)!!.use {
            it.moveToFirst()
            assertEquals(listOf("441", "20"), listOf(it.getString(0), it.getString(1)))
        }
    }

    @Test
    fun apnIsDeletedOnlyWhileDuplicated() {
        sim(1, "44010")
        sim(2, "44020")
        answer("apn", "addApnIfNotExists", "subscriptionId" to 1)
        // Both operators now hold a row with the same APN, which counts as a duplicate.
        answer("apn", "addApnIfNotExists", "subscriptionId" to 2)
        var changes = 0
        // Registered after the inserts, so only changes from the deletion are counted.
        activity.contentResolver.registerContentObserver(Carriers.CONTENT_URI, true, object : ContentObserver(null) {
            override fun onChange(selfChange: Boolean) { changes++ }
        })
        // Deleting row 1 while two rows exist removes it and gives exactly one change
        // notification.
        assertEquals(1, answer("apn", "deleteApnIfDuplicate", "id" to "1"))
        assertEquals(1, apnRows())
        assertEquals(1, changes)
        // Row 2 is now the only one, so it is kept; an empty id deletes nothing, and a missing id
        // answers null.
        assertEquals(0, answer("apn", "deleteApnIfDuplicate", "id" to "2"))
        assertEquals(1, apnRows())
        assertEquals(0, answer("apn", "deleteApnIfDuplicate", "id" to ""))
        assertEquals(null, answer("apn", "deleteApnIfDuplicate"))
    }
}
