// Compile stand-in for another library's obfuscated internals (package m4); only the members that the built files use.
package m4

class X_2 {
    lateinit var a: ClientApi
}

class ClientApi {
    lateinit var a: Registrar
}

class Registrar {
    @JvmField var b: Any? = null
    @JvmField var c: Any? = null

    fun b(): Any? = null
}

class c_2 {
    fun d(instance: Any?): Boolean = false
}

class G_2(callback: Any?, kind: Any?)
