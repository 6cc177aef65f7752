/*
 * Handles completion of a command write to the database. On failure, kind 0 answers a pending call
 * through finishCommand, while kind 1 reports a DELIVERY error to the RemoteSession and detaches
 * the shared listeners. The cancelled flag and references are the same objects that
 * CommandAckListener holds.
 */
package app.remote

import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

class DeliveryCallback : DatabaseReference.CompletionListener {
    private val kind: Int
    private val cancelled: Ref.BooleanRef
    private val target: Any
    private val retry: Ref.ObjectRef<Any?>
    private val onSuccess: DatabaseReference
    private val onFailure: DatabaseReference

    /**
     * Builds the kind 0 form, which holds the pending call as its target.
     */
    constructor(
        cancelled: Ref.BooleanRef,
        onSuccess: DatabaseReference,
        retry: Ref.ObjectRef<Any?>,
        onFailure: DatabaseReference,
        target: MethodChannel.Result,
    ) {
        this.kind = 0
        this.cancelled = cancelled
        this.onSuccess = onSuccess
        this.retry = retry
        this.onFailure = onFailure
        this.target = target
    }

    /**
     * Builds the kind 1 form, which holds the session as its target.
     */
    constructor(
        cancelled: Ref.BooleanRef,
        controller: RemoteSession,
        onSuccess: DatabaseReference,
        retry: Ref.ObjectRef<Any?>,
        onFailure: DatabaseReference,
    ) {
        this.kind = 1
        this.cancelled = cancelled
        this.target = controller
        this.onSuccess = onSuccess
        this.retry = retry
        this.onFailure = onFailure
    }

    override fun onComplete(error: DatabaseError?, ref: DatabaseReference) {
        when (kind) {
            0 -> {
                val call = target as MethodChannel.Result
                // A successful write does nothing here; only an error finishes the call, passing a
                // null value and a message.
                if (error != null) {
                    finishCommand(cancelled, onSuccess, retry, onFailure, call, null, "Empfänger aktualisieren bzw. Verbindung prüfen.")
                }
            }
            else -> {
                val controller = target as RemoteSession
                if (error != null) {
                    // An already cancelled command is left alone, so a late error is not reported.
                    if (!cancelled.element) {
                        controller.reportCommandError("DELIVERY")
                        RemoteSession.detachListener(cancelled, onSuccess, retry, onFailure)
                    }
                }
            }
        }
    }
}
