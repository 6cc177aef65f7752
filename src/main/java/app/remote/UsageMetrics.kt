/*
 * Keeps per-day counters in private preferences under "<day>:<metric>" keys and uploads the
 * current day's totals to testMetrics/<uid>/<day>, pruning old days. tryCount acts as a daily
 * capped counter, while addUnsynced adds to known metrics and then tries an upload. Mutating
 * methods are synchronized; the uploading flag is cleared by the database completion callback.
 */
package app.remote

import android.content.Context
import com.google.firebase.database.DatabaseReference

// Ohne Benutzerinhalt: zaehlt nur Anzahl und grobe Volumen pro Tag.
class UsageMetrics(
    context: Context,
    private val root: DatabaseReference,
    private val sessionHolder: ChangeCallback,
    private val clock: ChangeCallback
) {
    private val prefs = context.getSharedPreferences("mr_test_usage", Context.MODE_PRIVATE)
    private var lastCheck = 0L; private var uploading = false
    private val metricKeys = setOf(
        "screenRequests", "screenFrames", "screenChars", "screenBlocked",
        "liveAttempts", "liveConnected", "liveSeconds", "liveBytes", "liveFailed",
        "statusBytes", "statusUpdates")
    /**
     * Increments and returns true only while below limit: with limit 3, the fourth call of a day
     * returns false. A failed commit also returns false.
     */
    @Synchronized fun tryCount(key: String, limit: Long): Boolean {
        val field = dayKey() + ":" + key
        val value = prefs.getLong(field, 0L)
        return value < limit && prefs.edit().putLong(field, value + 1).commit()
    }
    @Synchronized fun addUnsynced(key: String, value: Long) {
        // Unknown keys, negative values and values above 10^10 are dropped; the stored sum is
        // capped at 10^12.
        if (key !in metricKeys || value < 0L || value > 10_000_000_000L) return
        val field = dayKey() + ":" + key
        prefs.edit().putLong(field, (prefs.getLong(field, 0L) + value).coerceAtMost(1_000_000_000_000L)).commit()
        uploadAndPrune(false)
    }
    // Tagesnummer seit Epoche als Praefix der Zaehlerschluessel.
    fun dayKey() = (clock.invoke() / 86_400_000L).toString()
    @Synchronized fun uploadAndPrune(force: Boolean) {
        // Unless forced, runs at most once per 5 minutes, and never without a uid or while an
        // upload is pending.
        if (sessionHolder.bridge.uid.isEmpty() || uploading || !force && clock.invoke() - lastCheck < 300_000L) return
        val key = dayKey()
        val counts = metricKeys.associateWithTo(LinkedHashMap<String, Long>()) { field -> prefs.getLong("$key:$field", 0L) }
        counts["versionCode"] = 2029L
        uploading = true; lastCheck = clock.invoke()
        root.child("testMetrics/${sessionHolder.bridge.uid}/$key").setValue(counts) { _, _ ->
            uploading = false
        }
        // Keeps 35 days: on day 20000, keys with a day below 19965 are removed. Keys without a
        // numeric prefix count as Long.MAX_VALUE and are kept.
        val oldest = key.toLong() - 35L
        val edit = prefs.edit()
        for (name in prefs.all.keys.toList()) {
            val first = name.indexOf(':')
            val day = (if (first == -1) name else name.substring(0, first)).toLongOrNull() ?: Long.MAX_VALUE
            if (day < oldest) edit.remove(name)
        }
        edit.apply()
    }
    companion object { @JvmStatic @Suppress("unused") fun countOne(instance: UsageMetrics, key: String) = instance.addUnsynced(key, 1L) }
}
