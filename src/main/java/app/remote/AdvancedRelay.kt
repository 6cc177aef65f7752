package app.remote

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.firebase.database.DataSnapshot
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
    val handler = Handler(Looper.getMainLooper())
    /**
     * The stored set is copied into a new LinkedHashSet, so changing consumed leaves the prefs
     * instance untouched.
     */
    val consumed = LinkedHashSet(controller.prefs.getStringSet("advancedConsumed", emptySet()).orEmpty())
    var rootRef: DatabaseReference? = null
    var client: B0.e_2? = null

    companion object {
        @JvmStatic
        fun publishReply(session: AdvancedRelay, owner: String, queueEntry: DataSnapshot, token: String, result: Map<String, Any?>) {
            val controller = session.controller
            // A stale request, where the owner changed or the receiver is inactive, is deleted
            // without a reply.
            if (controller.getOwner() != owner || !controller.isReceiverActive) { queueEntry.ref.setValue(null); return }
            val reply = session.root.child("advancedReplies/" + controller.getUid() + "/" + token)
            // The owner field is what OwnerCheckListener compares against the uid.
            reply.setValue(result + mapOf("at" to ServerValue.TIMESTAMP, "owner" to owner))
            queueEntry.ref.setValue(null)
            // The reply is removed after 30 s whether or not it was read.
            session.handler.postDelayed({ reply.removeValue() }, 30_000)
        }
        @JvmStatic
        fun completeCall(done: Ref.BooleanRef, ref: DatabaseReference, listenerRef: Ref.ObjectRef<ValueEventListener?>, timeoutRef: DatabaseReference, result: MethodChannel.Result, value: Any?, error: String?) {
            // Only the first of reply, error or timeout completes the call. Later calls return
            // here.
            if (done.element) return
            done.element = true
            // Throws if the listener was never stored in listenerRef.
            val listener = listenerRef.element ?: throw UninitializedPropertyAccessException("lateinit property listener has not been initialized")
            ref.removeEventListener(listener)
            // Timeout and request nodes are cleared before the result is answered.
            timeoutRef.setValue(null)
            ref.setValue(null)
            // An error wins over the value. A successful call may still return null.
            if (error != null) result.error("advanced", error, null) else result.success(value)
        }
    }
}
