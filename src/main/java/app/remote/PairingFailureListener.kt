/*
 * Reports a Task failure to Flutter as remote_error, with a message chosen by kind, and the
 * exception itself is not passed on.
 */
package app.remote

import io.flutter.plugin.common.MethodChannel
import com.google.android.gms.tasks.OnFailureListener

// Pairing failure handler. Two kinds: 0 = invite check failed, otherwise = unpairing failed.
class PairingFailureListener(
    val repository: PairingRepository,
    val callback: MethodChannel.Result,
    val kind: Int,
) : OnFailureListener {

    override fun onFailure(e: Exception) {
        when (kind) {
            0 -> callback.error("remote_error", "Verbindungscode konnte nicht geprüft werden.", null)
            else -> callback.error("remote_error", "Entkoppeln fehlgeschlagen.", null)
        }
    }
}
