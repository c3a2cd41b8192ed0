/*
 * Dispatches each incoming call by the name in call.n to one of four groups chosen by kind. Kind 0
 * adds or deletes carrier APN rows through CarrierApnHelper and the Telephony.Carriers provider.
 * Kind 1 reports free storage, SDK levels, carrier privileges, embedded subscription IDs and the
 * data SIM's operator name. Kind 2 opens system settings screens, and any other kind reports
 * mobile data state for a subscription. Arguments are read from call with k by key, and every
 * branch ends by passing a value, an error or nothing to result.
 */
package app.telephony

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.os.StatFs
import android.provider.Settings
import android.provider.Telephony
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager

import apn.CarrierApnHelper

import jp.linemo.app.MainActivity

import m1.u0

import h.a_2

import m2.m_2

// kind decides which channel's group of methods this instance answers
class SimCallHandler(@JvmField val activity: MainActivity, @JvmField val kind: Int) : m_2 {

    // Whether the given permission has been granted
    private fun hasPermission(permission: String): Boolean =
        u0.f(activity, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * kind is checked before the method name, so a name that belongs to another kind's group falls
     * to the else branch of this instance's group and goes to result.b.
     */
    override fun h(call: h1.c_2, result: T1.c_2) {
        when (kind) {
            0 -> {
                when (call.n) {
                    "addApnIfNotExists" -> {
                        val helper = CarrierApnHelper(activity)
                        // A missing subscriptionId is answered with null instead of through
                        // result.a, and the helper is never called.
                        val targetSubscriptionId = call.k<Int>("subscriptionId")
                        if (targetSubscriptionId == null) {
                            result.c(null)
                            return
                        }
                        try {
                            result.c(helper.addApnIfNotExists(targetSubscriptionId))
                        } catch (e: Exception) {
                            result.a("addApnIfNotExists", e.message, e)
                        }
                    }

                    "deleteApnIfDuplicate" -> {
                        val helper = CarrierApnHelper(activity)
                        val apnId = call.k<String>("id")
                        if (apnId == null) {
                            result.c(null)
                            return
                        }
                        try {
                            // An empty id returns 0 before any provider query, the same value as
                            // when nothing is deleted.
                            if (apnId.isEmpty()) {
                                result.c(0)
                                return
                            }
                            // The row is deleted only when the helper's query yields more than one
                            // row, so the last remaining row is kept; use closes the cursor, and a
                            // null cursor counts as 0. E.g. a count of 1 returns 0 without
                            // touching the provider, while a count of 3 deletes the row whose _id
                            // equals apnId and returns the provider's row count.
                            val currentCount = helper.queryApns()?.use { it.count } ?: 0
                            val rowsDeleted = if (currentCount > 1) {
                                val effectiveCount = helper.resolver()
                                    .delete(Telephony.Carriers.CONTENT_URI, "_id = ?", arrayOf(apnId))
                                // onApnDeleted runs after every delete attempt in this branch,
                                // even when the delete matched no row and effectiveCount is 0.
                                helper.onApnDeleted()
                                effectiveCount
                            } else 0
                            result.c(rowsDeleted)
                        } catch (e: Exception) {
                            result.a("deleteApnIfDuplicate", e.message, e)
                        }
                    }

                    else -> result.b()
                }
            }

            1 -> {
                val method = call.n
                // Here a null method name goes to result.b explicitly; the other groups let a null
                // name fall to their else branch, which also calls result.b.
                if (method == null) {
                    result.b()
                    return
                }
                when (method) {
                    "getFreeDiskSpace" -> {
                        val path = Environment.getExternalStorageDirectory().path
                        val stat = StatFs(path)
                        // Available bytes are availableBlocksLong times blockSizeLong; dividing by
                        // 1024*1024 as a Float gives mebibytes at Float precision before widening
                        // to Double. E.g. 1000 blocks of 4096 bytes is 4,096,000 bytes, giving
                        // 3.90625.
                        val availableSpace = stat.availableBlocksLong * stat.blockSizeLong
                        result.c((availableSpace / (1024 * 1024).toFloat()).toDouble())
                    }

                    "getMinSdkVersion" -> result.c(activity.applicationInfo.minSdkVersion)
                    "getTargetSdkVersion" -> result.c(activity.applicationInfo.targetSdkVersion)
                    "hasCarrierPrivileges" -> {
                        val tm =
                            activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                        // No subscription is applied to this manager, so the check is made for the
                        // default subscription rather than a chosen SIM.
                        result.c(tm.hasCarrierPrivileges())
                    }

                    "getEsimSubscriptionIds" -> {
                        val subscriptionIds = ArrayList<Int>()
                        // Without READ_PHONE_STATE an empty list is returned instead of an error,
                        // so an empty list can mean either no permission or no eSIM.
                        if (hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                            val sm = activity.getSystemService(
                                Context.TELEPHONY_SUBSCRIPTION_SERVICE
                            ) as SubscriptionManager
                            val activeInfos = sm.activeSubscriptionInfoList
                            if (activeInfos != null) {
                                for (info in activeInfos) {
                                    // Only embedded subscriptions are kept; physical SIM entries
                                    // and null entries are skipped.
                                    if (info != null && info.isEmbedded) {
                                        subscriptionIds.add(info.subscriptionId)
                                    }
                                }
                            }
                        }
                        result.c(subscriptionIds)
                    }

                    "requestPhoneStatePermission" -> {
                        // a_2.b is called only when the permission is missing, and result.c(null)
                        // follows at once without waiting on anything from that call.
                        if (!hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                            a_2.b(
                                activity,
                                arrayOf(Manifest.permission.READ_PHONE_STATE),
                                0
                            )
                        }
                        result.c(null)
                    }

                    "getActiveDataSimOperator" -> {
                        val dataSubId = SubscriptionManager.getDefaultDataSubscriptionId()
                        val tm = activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                        // createForSubscriptionId scopes the manager to the default data
                        // subscription, so the name reported is that of the SIM set for mobile
                        // data.
                        val operator = tm.createForSubscriptionId(dataSubId).simOperatorName
                        result.c(operator)
                    }
                    else -> result.b()
                }
            }

            2 -> {
                when (call.n) {
                    "openSimSettings" -> {
                        try {
                            // Any exception from startActivity, such as no activity handling this
                            // action, is reported as false instead of an error.
                            val intent = Intent("android.settings.MANAGE_ALL_SIM_PROFILES_SETTINGS")
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            activity.startActivity(intent)
                            result.c(true)
                        } catch (e: Exception) {
                            result.c(false)
                        }
                    }

                    "openApnSettings" -> {
                        try {
                            // The extras carry a subsetting flag and the default data subscription
                            // ID under sub_id; what they change depends on the settings app that
                            // receives the intent.
                            val intent = Intent(Settings.ACTION_APN_SETTINGS)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .putExtra(":settings:show_fragment_as_subsetting", true)
                                .putExtra("sub_id", SubscriptionManager.getDefaultDataSubscriptionId())
                            activity.startActivity(intent)
                            result.c(true)
                        } catch (e: Exception) {
                            result.c(false)
                        }
                    }

                    "openNetworkSettings" -> {
                        // A missing subscriptionId answers false without launching anything, the
                        // same value as a failed launch.
                        val targetSubId = call.k<Int>("subscriptionId") ?: return result.c(false)
                        try {
                            val intent = Intent("android.settings.NETWORK_OPERATOR_SETTINGS")
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .putExtra("android.provider.extra.SUB_ID", targetSubId)
                            activity.startActivity(intent)
                            result.c(true)
                        } catch (e: Exception) {
                            result.c(false)
                        }
                    }

                    else -> result.b()
                }
            }

            else -> {
                when (call.n) {
                    "findCellularNetWorkConnected" -> {
                        val targetSubId = call.k<Int>("subscriptionId")

                        // Checks the READ_PHONE_STATE permission
                        if (!hasPermission(Manifest.permission.READ_PHONE_STATE) || targetSubId == null) {
                            result.c(false)
                        } else {
                            val tm =
                                activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                            // True needs four things at once: this manager's subscription ID
                            // equals the requested ID, and data is allowed, enabled and in
                            // DATA_CONNECTED state. E.g. a targetSubId of 2 while the manager
                            // reports 1 gives false even when data is connected.
                            val currentBoundSubId = tm.subscriptionId
                            val isDataAllowed = tm.isDataConnectionAllowed
                            val isDataEnabled = tm.isDataEnabled
                            val state = tm.dataState
                            val isMatched =
                                currentBoundSubId == targetSubId && isDataAllowed && isDataEnabled &&
                                        state == TelephonyManager.DATA_CONNECTED
                            result.c(isMatched)
                        }
                    }

                    "getDefaultDataSubscriptionId" -> result.c(SubscriptionManager.getDefaultDataSubscriptionId())
                    else -> result.b()
                }
            }
        }
    }
}
