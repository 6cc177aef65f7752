// Compile stand-in for another library's obfuscated internals (package Y0); only the members that the built files use.
package Y0

class e_2

class j_2 {
    @JvmField var c: Any? = null
    @JvmField var d: Any? = null
    @JvmField var e: Any? = null
    @JvmField var f: Any? = null
    @JvmField var g: Any? = null
    @JvmField var j: List<SubscriptionOffer>? = null
    @JvmField var k: List<Any?>? = null

    fun a(): g_2? = null
}

class g_2 {
    @JvmField var a: Any? = null
    @JvmField var b: Any? = null
    @JvmField var c: Any? = null
}

class SubscriptionOffer {
    @JvmField var a: Any? = null
    @JvmField var b: Any? = null
    @JvmField var c: Any? = null
    lateinit var d: PricingPhases
    @JvmField var e: Any? = null
    @JvmField var f: InstallmentPlan? = null
}

class PricingPhases {
    @JvmField var b: Any? = null
}

class h {
    @JvmField var a: Any? = null
    @JvmField var b: Any? = null
    @JvmField var c: Any? = null
    @JvmField var d: Any? = null
    @JvmField var e: Any? = null
    @JvmField var f: Int = 0
}

class InstallmentPlan {
    @JvmField var b: Any? = null
    @JvmField var c: Any? = null
}
