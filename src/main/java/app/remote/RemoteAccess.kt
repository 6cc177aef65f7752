package app.remote

import android.content.Context
import android.content.Intent

/** A receiver's remote access; stop() ends its screen service when the relays are torn down. */
class RemoteAccess(private val context: Context, repository: PairingRepository) {
    fun stop() {
        context.stopService(Intent(context, RemoteServiceBase::class.java))
    }
}
