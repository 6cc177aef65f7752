/*
 * Passes each snapshot to the callback and then pushes controller state. A cancelled read instead
 * records a pairing error message and then pushes state.
 */
package app.remote

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class ForwardingListener(val callback: (DataSnapshot) -> Unit, val controller: PairingRepository) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        callback(snapshot)
        controller.pushState()
    }
    override fun onCancelled(firebaseError: DatabaseError) {
        controller.lastError = "Verbindung nicht freigegeben. Bitte die Kopplung prüfen."
        controller.pushState()
    }
}
