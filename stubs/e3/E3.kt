// Compile stand-in for another library's obfuscated internals (package e3); only the members that the built files use.
package e3

class d_2(size: Int)
