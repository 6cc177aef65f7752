// Compile stand-in for another library's obfuscated internals (package B1); only the members that the built files use.
package B1

import io.flutter.plugin.common.BinaryMessenger

class t_2(messenger: BinaryMessenger, name: String, codec: Any?, flags: Int) {
    fun J(args: List<Any?>, reply: m4.G_2) {}
}
