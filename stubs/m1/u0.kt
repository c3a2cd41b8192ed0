// Stand-in for AndroidX's permission check, under the shortened name the code uses.
package m1

import android.content.Context

object u0 {
    fun f(context: Context, permission: String): Int = context.checkSelfPermission(permission)
}
