// Compile stand-in for another library's obfuscated internals (package B0); only the members that the built files use.
package B0

class e_2
