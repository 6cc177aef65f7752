/*
 * A function wrapper that casts its argument to a string-keyed map and passes it to
 * sendAdvancedReply with the stored relay, sessionId, snapshot and category.
 */
package app.remote

import com.google.firebase.database.DataSnapshot

class ReplyFunction(
    val relay: RemoteCommandHandler,
    val sessionId: String,
    val snapshot: DataSnapshot,
    val category: String,
) : (Any?) -> Any? {
    override fun invoke(p0: Any?): Any? {
        RemoteCommandHandler.sendAdvancedReply(this.relay, this.sessionId, this.snapshot, this.category, p0 as Map<String, Any?>)
        return Unit
    }
}
