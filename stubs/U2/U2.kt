// Compile stand-in for another library's obfuscated internals (package U2); only the members that the built files use.
package U2

class j_2 {
    @JvmField var a: Any? = null
    @JvmField var b: List<UnfetchedProduct>? = null
}

class UnfetchedProduct {
    @JvmField var b: Any? = null
}
