// Stand-in for AndroidX's permission request, under the shortened name the code uses.
package h

import android.app.Activity

object a_2 {
    /**
     * ActivityCompat rejects empty permission names with IllegalArgumentException, but this stub
     * passes every name through.
     */
    fun b(activity: Activity, permissions: Array<String>, requestCode: Int) =
        activity.requestPermissions(permissions, requestCode)
}
