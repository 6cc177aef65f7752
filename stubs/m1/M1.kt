// Compile stand-in for another library's obfuscated internals (package m1); only the members that the built files use.
package m1

interface b_2 {
    fun apply(args: Any): Any
}
