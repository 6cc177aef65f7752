package app.remote

import android.os.SystemClock
import com.google.firebase.database.DataSnapshot
import de.prilanor.privateapp.RemoteAccessService

/**
 * Follows an OPEN_APP request every 700 ms until [deadline]: once the opened player is in front (or
 * already was) and playback resumes in its session, the reply is RESUMED; at the deadline it is
 * OPENED.
 */
class AccessPollTask(
    val relay: AdvancedRelay,
    val owner: String,
    val packageName: String,
    val deadline: Long,
    val initiallyOnline: Boolean,
    val queueEntry: DataSnapshot,
    val token: String
) : Runnable {
    override fun run() {
        val controller = relay.controller
        // Dropped like DelayedTask mode 1 when the receiver went inactive or the owner changed.
        if (!controller.isActiveReceiver() || controller.getOwner() != owner) return
        val online = RemoteAccessService.instance?.isOnline(packageName, "") == true
        if ((online || initiallyOnline) && controller.mediaAccess.playPackage(packageName)) {
            AdvancedRelay.publishReply(relay, owner, queueEntry, token, mapOf("result" to "RESUMED"))
        } else if (SystemClock.elapsedRealtime() >= deadline) {
            AdvancedRelay.publishReply(relay, owner, queueEntry, token, mapOf("result" to "OPENED"))
        } else {
            relay.handler.postDelayed(this, 700)
        }
    }
}
