// Stand-in for the Flutter embedding's method call reply, under the shortened name the code uses:
// c answers success, a an error, b not implemented.
package T1

interface c_2 {
    fun c(value: Any?)
    fun a(code: String, message: String?, details: Any?)
    fun b()
}
