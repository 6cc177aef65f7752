// Compile stand-in for another library's obfuscated internals (package i3); only the members that the built files use.
package i3

class a_2(name: Any?, value: Any?)
