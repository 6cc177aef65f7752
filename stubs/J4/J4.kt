// Compile stand-in for another library's obfuscated internals (package J4); only the members that the built files use.
package J4

class y_2(kind: Int)
