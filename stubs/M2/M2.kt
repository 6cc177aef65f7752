// Compile stand-in for another library's obfuscated internals (package M2); only the members that the built files use.
package M2

class G_2
