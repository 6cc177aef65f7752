// Compile stand-in for another library's obfuscated internals (package l4); only the members that the built files use.
package l4

class l_2 {
    @JvmField val f: HashMap<Any?, Any?> = HashMap()
}

interface c_2

class A_2(result: Any?, products: Any?, unfetched: Any?)

enum class B_2 {
    INAPP,
    SUBS
}

enum class I_2 {
    INFINITE_RECURRING,
    FINITE_RECURRING,
    NON_RECURRING
}

class L_2(basePlanId: Any?, offerId: Any?, offerToken: Any?, tags: Any?, phases: Any?, installment: Any?)

class M_2(productId: Any?)

object Q_2 {
    @JvmStatic
    fun a(response: Any?, listener: Any?) {}
}

class u_2(a: Any?, b: Any?)

class v_2(a: Any?, b: Any?, c: Any?)

class y_2(a: Any?, b: Any?, c: Any?, d: Any?, e: Any?, f: Any?)

class z_2(a: Any?, b: Any?, c: Any?, d: Any?, e: Any?, f: Any?, g: Any?, h: Any?)
