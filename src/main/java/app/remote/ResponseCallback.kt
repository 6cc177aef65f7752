/*
 * Waits on a response node and ends an advanced request through completeAdvancedRequest, passing
 * the snapshot value when its owner matches the own uid and an error message for any other owner.
 * A cancelled listener also ends the request with an error.
 */
package app.remote

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

class ResponseCallback(
    private val handler: RemoteCommandHandler,
    private val direct: Ref.BooleanRef,
    private val action: DatabaseReference,
    private val ready: Ref.ObjectRef<*>,
    private val sessionRef: DatabaseReference,
    private val onResult: MethodChannel.Result
) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        // A missing node is ignored, so the request keeps waiting.
        if (!snapshot.exists()) return
        if (snapshot.child("owner").getValue(String::class.java) == handler.settings.uid) {
            RemoteCommandHandler.completeAdvancedRequest(direct, action, ready, sessionRef, onResult, snapshot.value, null)
        } else RemoteCommandHandler.completeAdvancedRequest(direct, action, ready, sessionRef, onResult, null, "Antwort gehört zu einer anderen Kopplung.")
    }

    override fun onCancelled(error: DatabaseError) {
        RemoteCommandHandler.completeAdvancedRequest(direct, action, ready, sessionRef, onResult, null, "Neue Funktionen noch nicht freigegeben oder Kopplung beendet.")
    }
}
