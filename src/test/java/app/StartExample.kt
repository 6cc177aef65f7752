package app

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start: opens MainActivity as the Flutter side would, sends the calls of the file named by
 * -Dcalls (one a line: method name, then its arguments as JSON or nothing) and prints each answer
 * and each state event. Not part of the test run; see the README.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() {
        val phone = Phone()
        var printed = 0
        fun printEvents() {
            while (printed < phone.events.size) println("event: " + phone.events[printed++])
        }
        printEvents()
        for (line in File(System.getProperty("calls") ?: "examples/calls.txt").readLines().filter { it.isNotBlank() }) {
            val method = line.trim().substringBefore(' ')
            val json = line.trim().substringAfter(' ', "")
            val answer = phone.call(method, if (json.isEmpty()) null else plain(JSONObject(json)) as Map<String, Any?>)
            println(
                "$method -> " + if (answer.code == null) "ok: ${answer.value}" else "error ${answer.code}: ${answer.message}"
            )
            printEvents()
        }
    }

    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
