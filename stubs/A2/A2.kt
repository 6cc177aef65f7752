// Compile stand-in for another library's obfuscated internals (package A2); only the members that the built files use.
package A2

class i_2 {
    @JvmField var a: Int = 0
}
