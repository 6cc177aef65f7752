// Compile stand-in for another library's obfuscated internals (package k1); only the members that the built files use.
package k1

class i_2 {
    @JvmField var c: Any? = null
    @JvmField var i: Any? = null
}
