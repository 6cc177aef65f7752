/*
 * Carries advanced requests between paired devices over the Realtime Database, in two roles. As
 * receiver, attach listens on advancedRequests/<own uid> and answers each entry once by its type;
 * publishReply writes the answer and deletes the entry. As controller, send pushes a request under
 * the receiver's id and completes the MethodChannel result through completeCall, from
 * OwnerCheckListener, ResultCallback or DelayedTask mode 0. All of those share one done flag.
 */
package app.remote

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import io.flutter.plugin.common.MethodChannel
import java.util.LinkedHashSet
import kotlin.jvm.internal.Ref

/**
 * Beantwortet Einträge der Relay-Warteschlange: Antworten werden unter advancedReplies/<uid>/<requestId>
 * geschrieben und nach 30 Sekunden wieder entfernt.
 */
class AdvancedRelay(val context: Context, val root: DatabaseReference, val controller: PairingRepository, val listenerRef: RemoteDefaultsRef) {
    /**
     * Main-looper handler for delayed reply deletions and OPEN_APP follow-ups; detach clears
     * everything posted to it.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Keys of answered requests, persisted in advancedConsumed so an entry is not answered twice,
     * even after a restart. Entries are only ever added here.
     */
    val consumed = LinkedHashSet(controller.prefs.getStringSet("advancedConsumed", emptySet()).orEmpty())
    var queueRef: DatabaseReference? = null
    var client: B0.e_2? = null

    /** Receiver: answers each request of this uid's queue once, by its type. */
    fun attach() {
        // A second attach while a listener is registered does nothing.
        if (listenerRef.element != null) return
        val ref = root.child("advancedRequests/" + controller.getUid())
        val listener = object : ChildEventListener {
            // Firebase calls onChildAdded for each existing child when the listener is added, and
            // then for each new one. Queued requests are therefore answered on attach as well.
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) = answer(snapshot)

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}

            override fun onChildRemoved(snapshot: DataSnapshot) {}

            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}

            override fun onCancelled(error: DatabaseError) {}
        }
        queueRef = ref
        listenerRef.element = listener
        ref.addChildEventListener(listener)
    }

    fun detach() {
        listenerRef.element?.let { queueRef?.removeEventListener(it) }
        listenerRef.element = null
        queueRef = null
        // This also cancels pending 30-second reply deletions and OPEN_APP polls.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Controller: queues one request for receiver [id]. The reply listener, the write's completion
     * and the timeout share one done flag, so the first of them answers [result].
     */
    fun send(id: String, args: Map<String, Any?>, result: MethodChannel.Result) {
        // push creates a unique key; that key is also the reply path, matching
        // advancedReplies/<receiver uid>/<key> written by publishReply.
        val request = root.child("advancedRequests/$id").push()
        val reply = root.child("advancedReplies/$id/" + request.key)
        val done = Ref.BooleanRef()
        val listenerRef = Ref.ObjectRef<ValueEventListener?>()
        val listener = OwnerCheckListener(this, done, reply, listenerRef, request, result)
        listenerRef.element = listener
        // The reply listener is registered before the write, so a fast reply cannot be missed.
        reply.addValueEventListener(listener)
        // The own uid is sent as owner; the receiver echoes it back and OwnerCheckListener
        // compares it with getUid.
        request.setValue(
            args + mapOf("owner" to controller.getUid(), "at" to ServerValue.TIMESTAMP),
            ResultCallback(done, reply, listenerRef, request, result)
        )
        // After 15 000 ms, DelayedTask mode 0 fails the call with a no-answer error unless a reply
        // or a write error completed it first.
        controller.handler.postDelayed(DelayedTask(done, reply, listenerRef, request, result), 15_000)
    }

    private fun answer(entry: DataSnapshot) {
        val token = entry.key ?: return
        // A key already in consumed is skipped.
        if (!consumed.add(token)) return
        // Saved before the request is handled, so a crash midway does not lead to a second answer.
        controller.prefs.edit().putStringSet("advancedConsumed", consumed.toSet()).apply()
        val owner = entry.child("owner").getValue(String::class.java).orEmpty()
        // Every branch answers through this; publishReply checks the owner again when the reply is
        // sent.
        val reply = ReplyHandler(this, owner, entry, token, 0)
        when (entry.child("type").getValue(String::class.java)) {
            "PLAYERS" -> reply(mapOf("result" to "OK", "players" to players()))
            "WAKE" -> {
                // Turns the screen on for up to 3000 ms.
                context.getSystemService(PowerManager::class.java)
                    .newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, "PrilaNor:wake")
                    .acquire(3_000)
                reply(mapOf("result" to "OK"))
            }
            "OPEN_APP" -> {
                val packageName = entry.child("package").getValue(String::class.java).orEmpty()
                val intent = context.packageManager.getLaunchIntentForPackage(packageName)
                // Only known or custom players that can be launched here are opened; anything else
                // is answered UNSUPPORTED.
                if (packageName !in playerPackages() || intent == null) {
                    reply(mapOf("result" to "UNSUPPORTED"))
                    return
                }
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                // The reply for OPEN_APP is sent later by DelayedTask mode 1, not here.
                handler.post(DelayedTask(this, owner, packageName, entry, token, 1))
            }
            else -> reply(mapOf("result" to "UNSUPPORTED"))
        }
    }

    /**
     * The union of the MusicApps.names keys and the customPlayers preference, with duplicates
     * merged.
     */
    private fun playerPackages(): Set<String> =
        MusicApps.names.keys + controller.prefs.getStringSet("customPlayers", emptySet()).orEmpty()

    /** The known and custom players installed here, with their names. */
    private fun players(): List<Map<String, String>> =
        playerPackages().filter { context.packageManager.getLaunchIntentForPackage(it) != null }.map { packageName ->
            val name = MusicApps.names[packageName] ?: runCatching {
                // If the label lookup throws, for example because the package is not found, the
                // package name is used as the name.
                context.packageManager.getApplicationLabel(context.packageManager.getApplicationInfo(packageName, 0)).toString()
            }.getOrDefault(packageName)
            mapOf("package" to packageName, "name" to name)
        }

    companion object {
        @JvmStatic
        fun publishReply(relay: AdvancedRelay, owner: String, queueEntry: DataSnapshot, token: String, result: Map<String, Any?>) {
            val controller = relay.controller
            // If the owner changed or this device is no longer the active receiver, the entry is
            // deleted and no reply is written.
            if (controller.getOwner() != owner || !controller.isActiveReceiver()) { queueEntry.ref.setValue(null); return }
            val reply = relay.root.child("advancedReplies/" + controller.getUid() + "/" + token)
            // Echoing the owner lets OwnerCheckListener reject replies that belong to another
            // pairing.
            reply.setValue(result + mapOf("at" to ServerValue.TIMESTAMP, "owner" to owner))
            queueEntry.ref.setValue(null)
            // The reply is removed after 30 s unless detach cancels the removal first.
            relay.handler.postDelayed({ reply.removeValue() }, 30_000)
        }
        @JvmStatic
        fun completeCall(done: Ref.BooleanRef, ref: DatabaseReference, listenerRef: Ref.ObjectRef<ValueEventListener?>, timeoutRef: DatabaseReference, result: MethodChannel.Result, value: Any?, error: String?) {
            // Only the first of the reply, the write error and the timeout completes the call;
            // later callers return here.
            if (done.element) return
            done.element = true
            // send stores the listener before any of its callbacks can run, so this only fails if
            // completeCall is called from elsewhere.
            val listener = listenerRef.element ?: throw UninitializedPropertyAccessException("lateinit property listener has not been initialized")
            ref.removeEventListener(listener)
            // timeoutRef is the request node and ref is the reply node; both are deleted.
            timeoutRef.setValue(null)
            ref.setValue(null)
            if (error != null) result.error("advanced", error, null) else result.success(value)
        }
    }
}
