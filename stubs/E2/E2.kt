// Compile stand-in for another library's obfuscated internals (package E2); only the members that the built files use.
package E2

import android.os.Handler

interface p_2 {
    fun a(type: Class<*>): Any?
}

interface a_2

class r_2(app: Any?) {
    @JvmField var a: Int = 0
    lateinit var b: RefreshHandler
    @JvmField var c: Boolean = false
}

class RefreshHandler {
    lateinit var d: Handler
    lateinit var e: Runnable

    fun a() {}
}
