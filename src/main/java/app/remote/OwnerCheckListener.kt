/*
 * Waits on the reply node of one AdvancedRelay.send call and completes its MethodChannel result. A
 * reply whose owner differs from this device's uid fails with a pairing-mismatch error. A matching
 * reply succeeds with the whole reply value, and a cancelled read fails. completeCall ignores
 * every completion after the first.
 */
package app.remote

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

class OwnerCheckListener(val relay: AdvancedRelay, val done: Ref.BooleanRef, val sendRef: DatabaseReference, val listenerRef: Ref.ObjectRef<ValueEventListener?>, val timeoutRef: DatabaseReference, val result: MethodChannel.Result) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        // The node is empty until the receiver answers, and again after completeCall deletes it.
        if (!snapshot.exists()) return
        val ownReply = snapshot.child("owner").getValue(String::class.java) == relay.controller.getUid()
        if (!ownReply) { AdvancedRelay.completeCall(done, sendRef, listenerRef, timeoutRef, result, null, "Antwort gehört zu einer anderen Kopplung."); return }
        AdvancedRelay.completeCall(done, sendRef, listenerRef, timeoutRef, result, snapshot.value, null)
    }
    override fun onCancelled(e: DatabaseError) {
        AdvancedRelay.completeCall(done, sendRef, listenerRef, timeoutRef, result, null, "Neue Funktionen noch nicht freigegeben oder Kopplung beendet.")
    }
}
