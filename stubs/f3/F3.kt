// Compile stand-in for another library's obfuscated internals (package f3); only the members that the built files use.
package f3

interface a_2 {
    fun b(provider: b_2)
}

interface b_2 {
    fun get(): Any?
}
