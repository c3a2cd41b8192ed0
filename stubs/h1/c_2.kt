// Stand-in for the Flutter embedding's method call, under the shortened name the code uses:
// n is the method name, k(key) an argument by name from the call's map of arguments.
package h1

class c_2(@JvmField val n: String?, private val arguments: Map<String, Any?>) {
    @Suppress("UNCHECKED_CAST")
    fun <T> k(key: String): T? = arguments[key] as T?
}
