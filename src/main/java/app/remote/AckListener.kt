/*
 * Listens for the acknowledgement of one sent command and reports, through the controller, any
 * outcome other than OK. Both callbacks return at once when the shared done flag is already set.
 * Otherwise they end in PairingRepository.dispatchNextCallback with the same references they were
 * built with.
 */
package app.remote

import android.os.SystemClock
import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import kotlin.jvm.internal.Ref

/**
 * Wertet die Empfangsbestätigung (result) eines gesendeten Befehls aus; jedes Ergebnis außer OK wird gemeldet.
 */
class AckListener(
    val done: Ref.BooleanRef,
    val startTime: Long,
    val controller: PairingRepository,
    val sendRef: DatabaseReference,
    val listenerRef: Ref.ObjectRef<ValueEventListener?>,
    val timeoutRef: DatabaseReference
) : ValueEventListener {
    override fun onCancelled(firebaseError: DatabaseError) {
        // A cancel that arrives after completion is ignored, so it cannot report a second DELIVERY
        // error.
        if (done.element) return
        controller.emitCommandError("DELIVERY")
        PairingRepository.dispatchNextCallback(done, sendRef, listenerRef, timeoutRef)
    }
    override fun onDataChange(snapshot: DataSnapshot) {
        if (!snapshot.exists() || done.element) return
        // A missing or null result child counts as PLAYER_ERROR, so an ack without a result is
        // still reported as a failure.
        val result = snapshot.child("result").getValue(String::class.java) ?: "PLAYER_ERROR"
        // The elapsed time assumes startTime was read from SystemClock.elapsedRealtime.
        Log.i("PrilaNor", "command_ack=$result elapsed_ms=${SystemClock.elapsedRealtime() - startTime}")
        if (result != "OK") controller.emitCommandError(result)
        // Runs for OK acks too, so every acknowledged command moves on.
        PairingRepository.dispatchNextCallback(done, sendRef, listenerRef, timeoutRef)
    }
}
