// Compile stand-in for another library's obfuscated internals (package com.google.firebase); only the members that the built files use.
package com.google.firebase

class FirebaseCommonRegistrar {
    companion object {
        @JvmStatic
        fun a(value: String): String = ""
    }
}
