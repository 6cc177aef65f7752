// Compile stand-in for another library's obfuscated internals (package T4); only the members that the built files use.
package T4

class b_2 {
    companion object {
        @JvmStatic
        fun x(result: Any?): Any? = null
    }
}
