/*
 * Implements three callback interfaces, and the kind the object was built with decides the
 * behaviour. In apply, kind 2 turns an event cursor into entries appended to a list, and kind 3
 * inserts one event with its payload and metadata. Any other kind collects dropped-event counts
 * and storage figures into a builder. d logs and stores an event through a nested kind 3 instance,
 * and onComplete finishes an unpair request for a RemoteSession and answers the pending call.
 */
package app.remote

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import io.flutter.plugin.common.MethodChannel
import java.util.Arrays
import java.util.Collections

class StoreOperation(
    private val store: Any,
    private val value: Any,
    private val extra: Any,
    private val kind: Int,
) : OnCompleteListener<Void>, m1.b_2<Any?>, l1.e_2<Any?, Any?> {

    /**
     * The database argument depends on kind: it is a Cursor for kind 2 and for the default branch,
     * and a SQLiteDatabase for kind 3.
     */
    override fun apply(database: Any?): Any? {
        val cacheFull = h1.c_2.CACHE_FULL
        val eventStore = store as l1.g_2
        return when (kind) {
            2 -> {
                val list = value as ArrayList<Any?>
                val context = extra as e1.i_2
                // Columns are read by position: 0 event id, 1 transport name, 2 and 3 longs, 4
                // encoding name, 5 inline payload, 6 an optional int, 7 the inline flag. A null
                // transport name throws.
                val cursor = database as Cursor
                while (cursor.moveToNext()) {
                    val eventId = cursor.getLong(0)
                    val inline = cursor.getInt(7) != 0
                    val builder = E2.p_2()
                    builder.b = HashMap()
                    val transportName = (cursor.getString(1) ?: throw NullPointerException("Null transportName"))
                    builder.a = transportName
                    builder.e = cursor.getLong(2)
                    builder.f = cursor.getLong(3)
                    if (inline) {
                        val encodingName = cursor.getString(4)
                        // A null encoding name uses l1.g_2.f instead of a named encoding.
                        val encoding = if (encodingName == null) l1.g_2.f else b1.b_2(encodingName)
                        val blob = cursor.getBlob(5)
                        builder.d = e1.m_2(encoding, blob)
                    } else {
                        val encodingName = cursor.getString(4)
                        val encoding = if (encodingName == null) l1.g_2.f else b1.b_2(encodingName)
                        // Chunks are fetched in sequence_num order, so joining them restores the
                        // byte order that kind 3 wrote.
                        val payloadCursor = eventStore.a().query("event_payloads", arrayOf("bytes"), "event_id = ?", arrayOf(eventId.toString()), null, null, "sequence_num")
                        // Payloads that were too large are stored in chunks and joined here
                        val bytes = try {
                            val chunks = ArrayList<ByteArray>()
                            // The total is summed first so the result array is sized once, e.g.
                            // chunks of 1000, 1000 and 500 bytes give a 2500-byte array filled at
                            // offsets 0, 1000 and 2000.
                            var total = 0
                            while (payloadCursor.moveToNext()) {
                                val chunk = payloadCursor.getBlob(0)
                                chunks.add(chunk)
                                total += chunk.size
                            }
                            val result = ByteArray(total)
                            var offset = 0
                            var index = 0
                            while (index < chunks.size) {
                                val chunk = chunks[index]
                                System.arraycopy(chunk, 0, result, offset, chunk.size)
                                offset += chunk.size
                                index++
                            }
                            result
                        } finally {
                            // The payload cursor is closed even if reading a chunk throws.
                            payloadCursor.close()
                        }
                        builder.d = e1.m_2(encoding, bytes)
                    }
                    // Column 6 is optional, and when it is null the builder's c stays unset.
                    if (!cursor.isNull(6)) builder.c = cursor.getInt(6)
                    val event = builder.k()
                    list.add(l1.b_2(eventId, context, event))
                }
                null
            }
            3 -> {
                val event = value as e1.h
                val payload = event.c
                val transportName = event.a
                val context = extra as e1.i_2
                val sqLiteDatabase = database as SQLiteDatabase
                val zero: Int = 0
                // Database size is page_size times page_count, e.g. 4096 bytes times 250 pages is
                // 1,024,000 bytes.
                val pageCount = eventStore.a().compileStatement("PRAGMA page_count").simpleQueryForLong()
                val dbSize = eventStore.a().compileStatement("PRAGMA page_size").simpleQueryForLong() * pageCount
                val config = eventStore.d
                val result: Long
                // When the size has reached config.a nothing is written: a drop with cacheFull is
                // recorded for this transport and -1 is returned in place of a row id.
                if (dbSize >= config.a) {
                    eventStore.f(1L, cacheFull, transportName)
                    result = -1L
                } else {
                    // An existing context row is reused. Otherwise a new one is inserted with
                    // next_request_ms 0, with extras Base64-encoded only when present, and its new
                    // row id is used.
                    val existing = l1.g_2.c(sqLiteDatabase, context)
                    val contextId = if (existing != null) existing else {
                        val contentValues = ContentValues()
                        contentValues.put("backend_name", context.a)
                        contentValues.put("priority", o1.a_2.a(context.c))
                        contentValues.put("next_request_ms", zero)
                        val extras = context.b
                        if (extras != null) contentValues.put("extras", Base64.encodeToString(extras, 0))
                        sqLiteDatabase.insert("transport_contexts", null, contentValues)
                    }
                    val maxBlobSize = config.e
                    val bytes = payload.b
                    // Payloads up to config.e bytes stay inline. Larger ones leave an empty blob
                    // in the events row and are split into event_payloads rows.
                    val isInline = bytes.size <= maxBlobSize
                    val contentValues2 = ContentValues()
                    contentValues2.put("context_id", contextId)
                    contentValues2.put("transport_name", transportName)
                    contentValues2.put("timestamp_ms", event.d)
                    contentValues2.put("uptime_ms", event.e)
                    contentValues2.put("payload_encoding", payload.a.a)
                    contentValues2.put("code", event.b)
                    contentValues2.put("num_attempts", zero)
                    contentValues2.put("inline", isInline)
                    contentValues2.put("payload", if (isInline) bytes else ByteArray(0))
                    val insert = sqLiteDatabase.insert("events", null, contentValues2)
                    if (!isInline) {
                        // The chunk count rounds up, e.g. 2500 bytes with a 1000-byte limit gives
                        // 3 chunks covering [0,1000), [1000,2000) and [2000,2500), numbered 1 to 3
                        // to match the read order.
                        val chunkCount = Math.ceil(bytes.size / maxBlobSize.toDouble()).toInt()
                        for (sequence in 1..chunkCount) {
                            val start = (sequence - 1) * maxBlobSize
                            val chunk = Arrays.copyOfRange(bytes, start, Math.min(sequence * maxBlobSize, bytes.size))
                            val contentValues3 = ContentValues()
                            contentValues3.put("event_id", insert)
                            contentValues3.put("sequence_num", sequence)
                            contentValues3.put("bytes", chunk)
                            sqLiteDatabase.insert("event_payloads", null, contentValues3)
                        }
                    }
                    // Each metadata pair becomes one event_metadata row tied to the new event id;
                    // a key or value that is not a String makes the cast throw.
                    for (entry in Collections.unmodifiableMap(event.f).entries) {
                        val contentValues4 = ContentValues()
                        contentValues4.put("event_id", insert)
                        contentValues4.put("name", entry.key as String)
                        contentValues4.put("value", entry.value as String)
                        sqLiteDatabase.insert("event_metadata", null, contentValues4)
                    }
                    result = insert
                }
                result
            }
            else -> {
                val map = value as HashMap<String, MutableList<Any?>>
                val builder = extra as R0.h
                val cursor = database as Cursor
                while (cursor.moveToNext()) {
                    val logSource = cursor.getString(0)
                    val reasonCode = cursor.getInt(1)
                    // Code 0 stays REASON_UNKNOWN and codes 1 to 6 map to specific reasons, e.g. 2
                    // yields cacheFull. Any other code is logged and also treated as unknown.
                    var reason = h1.c_2.REASON_UNKNOWN
                    if (reasonCode != 0) {
                        if (reasonCode == 1) {
                            reason = h1.c_2.MESSAGE_TOO_OLD
                        } else if (reasonCode == 2) {
                            reason = cacheFull
                        } else if (reasonCode == 3) {
                            reason = h1.c_2.PAYLOAD_TOO_BIG
                        } else if (reasonCode == 4) {
                            reason = h1.c_2.MAX_RETRIES_REACHED
                        } else if (reasonCode == 5) {
                            reason = h1.c_2.INVALID_PAYLOD
                        } else if (reasonCode == 6) {
                            reason = h1.c_2.SERVER_ERROR
                        } else {
                            i2.b_2.r("SQLiteEventStore", "%n is not valid. No matched LogEventDropped-Reason found. Treated it as REASON_UNKNOWN", reasonCode)
                        }
                    }
                    val count = cursor.getLong(2)
                    // Rows are grouped by log source, so several reasons for one source land in
                    // the same list in cursor order.
                    if (!map.containsKey(logSource)) {
                        map[logSource] = ArrayList()
                    }
                    map[logSource]!!.add(h1.d_2(count, reason))
                }
                for (entry in map.entries) {
                    h1.e_2.c
                    ArrayList<Any?>()
                    val logSource = entry.key
                    val drops = Collections.unmodifiableList(entry.value)
                    (builder.c as ArrayList<Any?>).add(h1.e_2(logSource, drops))
                }
                val now = eventStore.b.a()
                val db = eventStore.a()
                db.beginTransaction()
                // The last upload time is read inside a transaction that is ended even when the
                // query throws, and it is paired with the current time taken from eventStore.b.
                val timeWindow = try {
                    val metricsCursor = db.rawQuery("SELECT last_metrics_upload_ms FROM global_log_event_state LIMIT 1", arrayOf<String>())
                    val loaded = try {
                        metricsCursor.moveToNext()
                        h1.g_2(metricsCursor.getLong(0), now)
                    } finally {
                        metricsCursor.close()
                    }
                    db.setTransactionSuccessful()
                    loaded
                } finally {
                    db.endTransaction()
                }
                builder.b = timeWindow
                // Storage figures use the same page-based size as kind 3, paired with l1.a_2.f.a.
                val pageCount = eventStore.a().compileStatement("PRAGMA page_count").simpleQueryForLong()
                val dbSize = eventStore.a().compileStatement("PRAGMA page_size").simpleQueryForLong() * pageCount
                val maxSize = l1.a_2.f.a
                val storageMetrics = h1.f(dbSize, maxSize)
                builder.d = h1.b_2(storageMetrics)
                builder.e = eventStore.e.get() as String
                // The result is assembled only after b, c, d and e have all been set on the
                // builder above.
                h1.a_2(builder.b as h1.g_2, Collections.unmodifiableList(builder.c as ArrayList<Any?>), builder.d as h1.b_2, builder.e as String)
            }
        }
    }

    /**
     * Logs only when the tag allows debug level. It then stores the event synchronously through a
     * kind 3 StoreOperation before calling scheduler.a.a with the context, 1 and false.
     */
    override fun d(): Any? {
        val scheduler = store as j1.b_2
        val context = value as e1.i_2
        val event = extra as e1.h
        val eventStore = scheduler.d as l1.g_2
        val priority = context.c
        val name = event.a
        val backendName = context.a
        val tag = "TRuntime.".plus("SQLiteEventStore")
        if (Log.isLoggable(tag, 3)) {
            Log.d(tag, "Storing event with priority=$priority, name=$name for destination $backendName")
        }
        eventStore.d(StoreOperation(eventStore, event, context, 3)) as Long
        scheduler.a.a(context, 1, false)
        return null
    }

    override fun onComplete(task: Task<Void>) {
        val controller = store as RemoteSession
        val call = value as MethodChannel.Result
        val expectedOwner = extra as String
        // A failed task leaves the stored owner untouched and reports an error to the call.
        if (!task.isSuccessful) {
            call.error("remote_error", "Entkoppeln fehlgeschlagen. Bitte erneut versuchen.", null)
            return
        }
        // The stored owner is removed only when it equals this session's own uid; resubscribing
        // and answering success happen either way.
        if (expectedOwner == controller.getUid()) {
            controller.getPrefs().edit().remove("owner").apply()
        }
        controller.resubscribe()
        call.success(null)
    }
}
