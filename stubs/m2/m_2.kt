// Stand-in for the Flutter embedding's method call handler, under the shortened name the code uses.
package m2

interface m_2 {
    fun h(call: h1.c_2, result: T1.c_2)
}
