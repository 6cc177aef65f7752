// Compile stand-in for another library's obfuscated internals (package h1); only the members that the built files use.
package h1

enum class c_2 {
    INVALID_PAYLOD
}
