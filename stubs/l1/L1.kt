// Compile stand-in for another library's obfuscated internals (package l1); only the members that the built files use.
package l1

import android.database.sqlite.SQLiteDatabase

interface e_2 {
    fun d(): Any?
}

abstract class g_2 {
    lateinit var d: Limits

    abstract fun a(): SQLiteDatabase

    fun e(db: Any?, context: Any?, limit: Any?): MutableList<b_2> = ArrayList()

    fun f(count: Any?, reason: Any?, name: Any?) {}

    companion object {
        @JvmStatic
        fun h(events: Any?): String = ""
    }
}

class Limits {
    @JvmField var b: Int = 0
}

class f(@JvmField val a: Any?, @JvmField val b: Any?)

class b_2(@JvmField val a: Long, @JvmField val b: Any?, @JvmField val c: Event)

class Event {
    fun c(): EventBuilder = EventBuilder()
}

class EventBuilder {
    fun i(name: Any?, value: Any?) {}

    fun k(): Event = Event()
}
