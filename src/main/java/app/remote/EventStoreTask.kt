/*
 * Runs event-store database work and handles the unpairing completion through one class whose four
 * constructor values mean different things per kind. In apply, kind 2 turns cursor rows into
 * EventRecords and joins chunked payloads back together. Kind 3 writes one event, its payload
 * chunks and its metadata, and creates the transport context row when it is missing. Any other
 * kind builds a metrics snapshot from dropped-event counts and database size. storeEvent wraps an
 * event in a kind-3 task, passes it to the store's inTransaction and then schedules work for the
 * destination, while onComplete reports an unpairing Task to Flutter.
 */
package app.remote

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import android.util.Log
import builders.EventBuilder
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import io.flutter.plugin.common.MethodChannel
import encoding.PayloadEncoding
import events.Destination
import events.Event
import events.Payload
import logging.Logger
import metrics.DropPolicy
import metrics.EventCount
import metrics.EventGroup
import metrics.EventStoreSnapshot
import metrics.EventStoreStats
import metrics.MetricsState
import metrics.StoreStats
import priority.PriorityCodes
import reporting.NotificationBundle
import scheduling.EventScheduler
import storage.BatchLimits
import storage.EventCallback
import storage.EventRecord
import storage.EventStore
import sync.ChannelListener
import java.util.Collections

// Event store work items and the unpairing completion handler, selected by kind.
class EventStoreTask(
    val context: Any,
    val input: Any,
    val extra: Any,
    val kind: Int,
) : OnCompleteListener<Any?>, ChannelListener, EventCallback {

    /**
     * The context is always cast to EventStore, and the types of input, extra and o depend on
     * kind, so a caller that passes the wrong types gets a ClassCastException.
     */
    override fun apply(o: Any?): Any? {
        val store = context as EventStore
        when (kind) {
            2 -> {
                // Reads the events of one destination from the cursor
                val records = input as ArrayList<EventRecord>
                val destination = extra as Destination
                val cursor = o as Cursor
                while (cursor.moveToNext()) {
                    // The column positions follow the query's order: 0 is the row id, 1 the
                    // transport name, 2 the event time, 3 the uptime, 4 the encoding, 5 the inline
                    // payload, 6 the code and 7 the inline flag.
                    val rowId = cursor.getLong(0)
                    val isInline = cursor.getInt(7) != 0
                    val builder = EventBuilder()
                    builder.metadata = HashMap()
                    // A null transport name stops the whole read, and the records list keeps any
                    // rows that were added before it.
                    val id = cursor.getString(1) ?: throw NullPointerException("Null transportName")
                    builder.transportName = id
                    builder.eventMillis = cursor.getLong(2)
                    builder.uptimeMillis = cursor.getLong(3)
                    if (isInline) {
                        val encodingName = cursor.getString(4)
                        // A null encoding column falls back to EventStore.DEFAULT_ENCODING.
                        val encoding = if (encodingName == null) EventStore.DEFAULT_ENCODING else PayloadEncoding(encodingName)
                        val payloadVal = cursor.getBlob(5)
                        builder.payload = Payload(encoding, payloadVal)
                    } else {
                        val encodingName = cursor.getString(4)
                        val encoding = if (encodingName == null) EventStore.DEFAULT_ENCODING else PayloadEncoding(encodingName)
                        // The chunks are ordered by sequence_num so that joining them restores the
                        // original byte order that kind 3 wrote.
                        val qCursor = store.getWritableDatabase().query(
                            "event_payloads",
                            arrayOf<String?>("bytes"),
                            "event_id = ?",
                            arrayOf<String?>(rowId.toString()),
                            null,
                            null,
                            "sequence_num"
                        )
                        val merged: ByteArray
                        try {
                            // There are two passes: the first gathers the chunks and their total
                            // length, and the second copies them into one array. For chunks of 3
                            // and 2 bytes, totalLen is 5 and the second chunk starts at offset 3.
                            val parts = ArrayList<ByteArray>()
                            var totalLen = 0
                            while (qCursor.moveToNext()) {
                                val b = qCursor.getBlob(0)
                                parts.add(b)
                                totalLen += b.size
                            }
                            merged = ByteArray(totalLen)
                            var i1 = 0
                            for (segment in parts) {
                                System.arraycopy(segment, 0, merged, i1, segment.size)
                                i1 += segment.size
                            }
                        } finally {
                            // The chunk cursor is closed even when reading a blob throws.
                            qCursor.close()
                        }
                        builder.payload = Payload(encoding, merged)
                    }
                    // The code column may be null, and in that case the builder's code stays
                    // unset.
                    if (!cursor.isNull(6)) {
                        builder.code = cursor.getInt(6)
                    }
                    val event = builder.build()
                    // Results go into the caller's list in place, and apply returns null for this
                    // kind.
                    records.add(EventRecord(rowId, destination, event))
                }
                return null
            }
            3 -> {
                // Persists one event; returns its row id, or -1 when the store is full
                val event = input as Event
                val payload = event.payload
                val transportName = event.transportName
                val destination = extra as Destination
                val db = o as SQLiteDatabase

                // The database size is page_size times page_count, so 100 pages of 4096 bytes give
                // 409600 bytes.
                val pagesRow = store.getWritableDatabase().compileStatement("PRAGMA page_count").simpleQueryForLong()
                val size = store.getWritableDatabase().compileStatement("PRAGMA page_size").simpleQueryForLong() * pagesRow
                val limits = store.config

                val result: Long
                // Once the size reaches maxSize, nothing is written: one drop is counted under
                // CACHE_FULL for this transport name and -1 is returned.
                if (size >= limits.maxSize) {
                    store.recordDropped(1L, DropPolicy.CACHE_FULL, transportName)
                    result = -1L
                } else {
                    // An existing context row is reused; otherwise a new one is inserted with
                    // next_request_ms 0, and its row id becomes contextId.
                    val contextId = EventStore.findContextId(db, destination) ?: run {
                        val contentValues = ContentValues()
                        contentValues.put("backend_name", destination.backendName)
                        contentValues.put("priority", PriorityCodes.toCode(destination.priority))
                        contentValues.put("next_request_ms", 0)
                        val extras = destination.extras
                        if (extras != null) {
                            // Flag 0 is Base64.DEFAULT.
                            contentValues.put("extras", Base64.encodeToString(extras, 0))
                        }
                        db.insert("transport_contexts", null, contentValues)
                    }

                    val stack = limits.maxBlobSize
                    val bytes = payload.bytes
                    // A payload at or under maxBlobSize is stored inline; a larger one leaves an
                    // empty blob in the events row and goes to event_payloads.
                    val fits = bytes.size <= stack
                    val rows = ContentValues()
                    rows.put("context_id", contextId)
                    rows.put("transport_name", transportName)
                    rows.put("timestamp_ms", event.eventMillis)
                    rows.put("uptime_ms", event.uptimeMillis)
                    rows.put("payload_encoding", payload.encoding.name)
                    rows.put("code", event.code)
                    rows.put("num_attempts", 0)
                    rows.put("inline", fits)
                    rows.put("payload", if (fits) bytes else ByteArray(0))

                    val rowId = db.insert("events", null, rows)

                    // Payloads larger than one row are stored in numbered chunks
                    if (!fits) {
                        // With a 250-byte payload and a maxBlobSize of 100, ceil(2.5) gives 3
                        // chunks: bytes 0–99, 100–199 and 200–249, numbered 1 to 3.
                        val chunks = Math.ceil(bytes.size.toDouble() / stack).toInt()

                        for (i in 1..chunks) {
                            val chunk = bytes.copyOfRange((i - 1) * stack, Math.min(i * stack, bytes.size))

                            val chunkRow = ContentValues()
                            chunkRow.put("event_id", rowId)
                            chunkRow.put("sequence_num", i)
                            chunkRow.put("bytes", chunk)
                            db.insert("event_payloads", null, chunkRow)
                        }
                    }

                    // Each metadata entry becomes one event_metadata row, and the casts expect
                    // every key and value to be a String.
                    for (entry in Collections.unmodifiableMap(event.metadata).entries) {
                        val metadataRow = ContentValues()
                        metadataRow.put("event_id", rowId)
                        metadataRow.put("name", entry.key as String)
                        metadataRow.put("value", entry.value as String)
                        db.insert("event_metadata", null, metadataRow)
                    }
                    result = rowId
                }
                return result
            }
            else -> {
                // Collects dropped-event counts and storage figures for metrics upload
                val byService = input as HashMap<String?, MutableList<EventCount>>
                val bundle = extra as NotificationBundle
                val cursor = o as Cursor
                while (cursor.moveToNext()) {
                    val logSource = cursor.getString(0)
                    val dropPolicyKey = cursor.getInt(1)

                    // This turns the stored integer reason into a DropPolicy; a value outside 0 to
                    // 6 is logged and counted as REASON_UNKNOWN.
                    val dropPolicy = when (dropPolicyKey) {
                        0 -> DropPolicy.REASON_UNKNOWN
                        1 -> DropPolicy.MESSAGE_TOO_OLD
                        2 -> DropPolicy.CACHE_FULL
                        3 -> DropPolicy.PAYLOAD_TOO_BIG
                        4 -> DropPolicy.MAX_RETRIES_REACHED
                        5 -> DropPolicy.INVALID_PAYLOD
                        6 -> DropPolicy.SERVER_ERROR
                        else -> {
                            Logger.warn("SQLiteEventStore", "%n is not valid. No matched LogEventDropped-Reason found. Treated it as REASON_UNKNOWN", dropPolicyKey)
                            DropPolicy.REASON_UNKNOWN
                        }
                    }

                    val quantity = cursor.getLong(2)
                    // Counts are grouped by log source, and a null source is a valid HashMap key.
                    if (!byService.containsKey(logSource)) {
                        byService[logSource] = ArrayList()
                    }

                    val list = byService[logSource]!!
                    list.add(EventCount(quantity, dropPolicy))
                }

                // Each source becomes one EventGroup added to bundle.logSources, and HashMap
                // iteration does not follow cursor order.
                for (entry in byService.entries) {
                    val source = entry.key
                    val counts = Collections.unmodifiableList(entry.value)
                    val group = EventGroup(source, counts)
                    (bundle.logSources as ArrayList<EventGroup>).add(group)
                }

                val now = store.clock.getTime()
                val db = store.getWritableDatabase()
                // The last upload time is read inside a transaction, and the window runs from that
                // time to now; the query expects at least one state row.
                db.beginTransaction()
                val timeWindow: MetricsState
                try {
                    val query = db.rawQuery("SELECT last_metrics_upload_ms FROM global_log_event_state LIMIT 1", arrayOf<String?>())
                    try {
                        query.moveToNext()
                        val lastMetricsUploadMs = query.getLong(0)
                        timeWindow = MetricsState(lastMetricsUploadMs, now)
                    } finally {
                        query.close()
                    }
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }

                bundle.timeWindow = timeWindow
                val pagesRow = store.getWritableDatabase().compileStatement("PRAGMA page_count").simpleQueryForLong()
                val size = store.getWritableDatabase().compileStatement("PRAGMA page_size").simpleQueryForLong() * pagesRow

                // The limit reported here comes from BatchLimits.DEFAULT, not from the
                // store.config that kind 3 checks.
                val limit = BatchLimits.DEFAULT.maxSize
                val storage = EventStoreStats(size, limit)
                bundle.globalMetrics = StoreStats(storage)

                bundle.appNamespace = store.namespaceProvider.get() as String

                // The snapshot is built from the bundle fields set just above, with the sources
                // list wrapped as unmodifiable.
                return EventStoreSnapshot(
                    bundle.timeWindow as MetricsState,
                    Collections.unmodifiableList(bundle.logSources as ArrayList<EventGroup>),
                    bundle.globalMetrics as StoreStats,
                    bundle.appNamespace as String
                )
            }
        }
    }

    /**
     * Here the context is an EventScheduler, input is the Destination and extra is the Event; the
     * kind-3 task is built with event and destination in the positions that kind 3 casts.
     */
    override fun storeEvent(): Any? {
        val scheduler = context as EventScheduler
        val destination = input as Destination
        val event = extra as Event

        val eventStore = scheduler.eventStore as EventStore
        val priority = destination.priority
        val transportName = event.transportName
        val backendName = destination.backendName

        val tag = "TRuntime.SQLiteEventStore"
        // Level 3 is Log.DEBUG, so the message is only built when debug logging is enabled for the
        // tag.
        if (Log.isLoggable(tag, 3)) {
            val msg = "Storing event with priority=" + priority + ", name=" + transportName + " for destination " + backendName
            Log.d(tag, msg)
        }

        // Persist the event, then schedule an upload for its destination
        eventStore.inTransaction(EventStoreTask(eventStore, event, destination, 3)) as Long
        // Scheduling follows the store call whether that call returned a row id or -1.
        scheduler.workScheduler.schedule(
            destination,
            1,
            false
        )
        return null
    }

    /**
     * On success, the stored owner is removed only when the target matches this device's uid;
     * listeners are then reattached and Flutter gets null. A failed Task becomes a remote_error.
     */
    override fun onComplete(task: Task<Any?>) {
        val receiver = context as PairingRepository
        val callback = input as MethodChannel.Result
        val target = extra as String

        if (task.isSuccessful) {
            if (target == receiver.getUid()) {
                receiver.prefs.edit().remove("owner").apply()
            }

            receiver.reattachListeners()
            callback.success(null)
        } else {
            callback.error("remote_error", "Entkoppeln fehlgeschlagen. Bitte erneut versuchen.", null)
        }
    }
}
