/*
 * Relays database value events: each change runs the callback and then publishState on the bridge,
 * while a cancelled listen first stores a German pairing-permission message in lastError.
 */
package app.remote

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class RelayResultHandler(
    val callback: (DataSnapshot) -> Unit,
    val controller: PrilaNorBridge,
) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        callback(snapshot)
        controller.publishState()
    }

    override fun onCancelled(error: DatabaseError) {
        controller.lastError = "Verbindung nicht freigegeben. Bitte die Kopplung prüfen."
        controller.publishState()
    }
}
