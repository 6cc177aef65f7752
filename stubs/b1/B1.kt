// Compile stand-in for another library's obfuscated internals (package b1); only the members that the built files use.
package b1

enum class c_2 {
    DEFAULT,
    LOW,
    HIGH
}
