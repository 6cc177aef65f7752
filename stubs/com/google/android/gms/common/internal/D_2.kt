// Compile stand-in for another library's obfuscated internals (package com.google.android.gms.common.internal); only the members that the built files use.
package com.google.android.gms.common.internal

object D_2 {
    @JvmStatic
    fun h(value: Any?) {}
}
