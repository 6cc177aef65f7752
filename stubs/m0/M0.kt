// Compile stand-in for another library's obfuscated internals (package m0); only the members that the built files use.
package m0

object d_2 {
    @JvmStatic
    fun h(code: String, message: String, details: String) {}
}
