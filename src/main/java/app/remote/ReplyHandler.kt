/*
 * Function object that passes a reply map to AdvancedRelay.publishReply, together with the stored
 * relay, owner, queue entry and token. Both branches of mode take the same path.
 */
package app.remote

import com.google.firebase.database.DataSnapshot

/** Leitet eine Antwort auf einen Warteschlangeneintrag an [AdvancedRelay.publishReply] weiter. */
class ReplyHandler(val relay: AdvancedRelay, val owner: String, val queueEntry: DataSnapshot, val token: String, val mode: Int) : Function1<Map<String, Any?>, Unit> {
    override fun invoke(reply: Map<String, Any?>) {
        when (mode) {
            0 -> AdvancedRelay.publishReply(relay, owner, queueEntry, token, reply)
            else -> AdvancedRelay.publishReply(relay, owner, queueEntry, token, reply)
        }
    }
}
