// Compile stand-in for another library's obfuscated internals (package F2); only the members that the built files use.
package F2

interface f {
    fun a(container: E2.p_2): Any?
}

class c_2 {
    lateinit var e: f
}
