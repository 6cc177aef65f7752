/*
 * Write-completion listener serving two flows, chosen by constructor. Mode 0 carries the
 * MethodChannel result of AdvancedRelay.send, and mode 1 carries a PairingRepository for command
 * sends. A successful write does nothing, since the reply or ack listener, or the timeout,
 * finishes the flow; only a failed write ends it early.
 */
package app.remote

import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

/**
 * argument holds either the result or the controller, and mode says which cast in onComplete is
 * valid.
 */
class ResultCallback private constructor(
    val done: Ref.BooleanRef,
    val ref: DatabaseReference,
    val listenerRef: Ref.ObjectRef<ValueEventListener?>,
    val timeoutRef: DatabaseReference,
    val argument: Any,
    val mode: Int
) : DatabaseReference.CompletionListener {
    constructor(done: Ref.BooleanRef, ref: DatabaseReference, listenerRef: Ref.ObjectRef<ValueEventListener?>, timeoutRef: DatabaseReference, result: MethodChannel.Result) : this(done, ref, listenerRef, timeoutRef, result, 0)
    constructor(done: Ref.BooleanRef, controller: PairingRepository, ref: DatabaseReference, listenerRef: Ref.ObjectRef<ValueEventListener?>, timeoutRef: DatabaseReference) : this(done, ref, listenerRef, timeoutRef, controller, 1)
    override fun onComplete(error: DatabaseError?, reference: DatabaseReference) {
        when (mode) {
            0 -> {
                if (error == null) return
                // A write error after a reply or timeout is dropped by completeCall's own done
                // check.
                AdvancedRelay.completeCall(done, ref, listenerRef, timeoutRef, argument as MethodChannel.Result, null, "Empfänger aktualisieren bzw. Verbindung prüfen.")
            }
            else -> {
                // This path checks done itself, so a write error that arrives after the ack or
                // timeout is not reported.
                if (error == null || done.element) return
                val controller = argument as PairingRepository
                controller.emitCommandError("DELIVERY")
                PairingRepository.dispatchNextCallback(done, ref, listenerRef, timeoutRef)
            }
        }
    }
}
