// Compile stand-in for another library's obfuscated internals (package e1); only the members that the built files use.
package e1

class i_2 {
    @JvmField var a: Any? = null
    @JvmField var b: Any? = null
    @JvmField var c: Any? = null

    companion object {
        @JvmStatic
        fun a(): ContextBuilder = ContextBuilder()
    }
}

class ContextBuilder {
    @JvmField var c: Any? = null
    @JvmField var d: Any? = null

    fun K(name: Any?) {}

    fun e(): i_2 = i_2()
}
