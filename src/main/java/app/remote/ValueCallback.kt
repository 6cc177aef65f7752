/*
 * Wraps one target and, depending on kind, forwards a map to a callback, completes a job, prunes
 * dated preference sets, or renders an element for a collection's text.
 */
package app.remote

import java.util.Collections
import java.util.HashSet
import java.util.Objects

class ValueCallback(
    private val target: Any,
    private val kind: Int,
) : (Any?) -> Any? {

    constructor(job: S4.b_2, handle: S4.a_2) : this(job, 1)

    override fun invoke(p1: Any?): Any? {
        when (kind) {
            0 -> {
                val callback = target as K4.d_2
                callback.invoke(p1 as Map<String, Any?>)
            }
            1 -> {
                val job = target as S4.b_2
                job.e(null)
            }
            2 -> {
                val storage = target as e3.h
                val prefs = p1 as W.b_2
                val countKey = e3.h.c
                var count = 0L
                // Every date set keeps only today's entry; sets without it are removed
                for (entry in prefs.a().entries) {
                    // Only set-valued entries are examined, and other preferences are left as they
                    // are.
                    if (entry.value is Set<*>) {
                        val key = entry.key as W.e_2<Set<String>>
                        val dates = entry.value as Set<*>
                        // Today's marker is the value storage.b returns for the current time. A
                        // set containing it is rewritten to hold just that marker, e.g. {a, b,
                        // today} becomes {today}.
                        val today = storage.b(System.currentTimeMillis())
                        if (dates.contains(today)) {
                            val set = HashSet<String>(1)
                            Objects.requireNonNull(today)
                            if (!set.add(today)) {
                                throw IllegalArgumentException("duplicate element: $today")
                            }
                            prefs.d(key, Collections.unmodifiableSet(set))
                            count += 1L
                            continue
                        }
                        prefs.c(key)
                    }
                }
                // countKey ends up holding the number of sets kept, or is removed when none were
                // kept.
                if (count == 0L) {
                    prefs.c(countKey)
                } else {
                    prefs.d(countKey, count)
                }
                return null
            }
            else -> return if (p1 === target) "(this Collection)" else p1.toString()
        }
        return Unit
    }
}
