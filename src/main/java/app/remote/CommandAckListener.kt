/*
 * Waits for the acknowledgement of one sent command, logs the result with its latency and reports
 * any failure to the RemoteSession. It shares the cancelled flag and the references with
 * DeliveryCallback, and both end through RemoteSession.detachListener.
 */
package app.remote

import android.os.SystemClock
import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import kotlin.jvm.internal.Ref

class CommandAckListener(
    private val cancelled: Ref.BooleanRef,
    private val startTime: Long,
    private val controller: RemoteSession,
    private val onSuccess: DatabaseReference,
    private val retry: Ref.ObjectRef<Any?>,
    private val onFailure: DatabaseReference,
) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        // Snapshots without data are ignored, so the listener keeps waiting for the
        // acknowledgement.
        if (!(snapshot.exists())) return
        if (cancelled.element) return
        // A missing result counts as PLAYER_ERROR and is therefore reported as an error.
        val result = snapshot.child("result").getValue(String::class.java) ?: "PLAYER_ERROR"
        // elapsedRealtime is monotonic, so wall-clock changes do not affect the figure; startTime
        // must come from the same clock.
        val elapsed = SystemClock.elapsedRealtime() - startTime
        val sb = StringBuilder()
        sb.append("command_ack=")
        sb.append(result)
        sb.append(" elapsed_ms=")
        sb.append(elapsed)
        Log.i("PrilaNor", sb.toString())
        if (result != "OK") {
            controller.reportCommandError(result)
        }
        RemoteSession.detachListener(cancelled, onSuccess, retry, onFailure)
    }

    override fun onCancelled(databaseError: DatabaseError) {
        // After cancellation nothing is reported. Otherwise a cancelled listen is reported as a
        // DELIVERY error.
        if (cancelled.element) return
        controller.reportCommandError("DELIVERY")
        RemoteSession.detachListener(cancelled, onSuccess, retry, onFailure)
    }
}
