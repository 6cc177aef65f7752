/*
 * Handles Firebase Realtime Database write completions during pairing and answers a Flutter
 * MethodChannel result. For kind 0 it saves the created invite locally and returns it formatted.
 * For other kinds it saves the owner, then writes this receiver's entry under
 * homes/<owner>/receivers/<uid>, and ReceiversUpdateListener gives the final reply. Any write
 * error is reported to Flutter at once.
 */
package app.remote

import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ServerValue
import io.flutter.plugin.common.MethodChannel

// Pairing callback. Two kinds: 0 = invite created, otherwise = pairing accepted.
class PairingCallback(
    val repository: PairingRepository,
    val callback: MethodChannel.Result,
    val value: String,
    val kind: Int,
) : DatabaseReference.CompletionListener {

    override fun onComplete(error: DatabaseError?, ref: DatabaseReference) {
        when (kind) {
            0 -> {
                if (error != null) {
                    callback.error("remote_error", "Verbindungscode konnte nicht erstellt werden.", null)
                } else {
                    repository.prefs.edit().putString("invite", value).apply()
                    // Shown to the user in groups of four characters, e.g. ABCD-EFGH
                    val short = value.chunked(4).joinToString("-")
                    callback.success(short)
                }
            }
            else -> {
                if (error != null) {
                    callback.error("remote_error", "Kopplung fehlgeschlagen. Bitte einen neuen Code erstellen.", null)
                } else {
                    repository.prefs.edit().putString("owner", value).apply()
                    val receiver = repository.rootRef
                        .child("homes/$value/receivers/${repository.getUid()}")
                    var data = repository.mediaAccess.toMap()
                    // Kotlin's map plus lets these name, online and updatedAt entries replace any
                    // keys of the same name from mediaAccess, and the name falls back to DOMA.
                    data = data + mapOf(
                        "name" to (repository.prefs.getString("name", "DOMA") ?: "DOMA"),
                        "online" to false,
                        "updatedAt" to ServerValue.TIMESTAMP,
                    )
                    receiver.updateChildren(data, ReceiversUpdateListener(repository, callback))
                }
            }
        }
    }
}
