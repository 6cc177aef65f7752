/*
 * Listens to two database values for a RemoteSession, chosen by kind: 0 reads a server time offset
 * and any other kind reads a relay connection flag. Both update the session and publish state, and
 * a lost relay connection tears the session down.
 */
package app.remote

import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class RelayStateListener(
    private val controller: RemoteSession,
    private val kind: Int,
) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        when (kind) {
            0 -> {
                val offset = snapshot.getValue(Long::class.java)
                // A missing offset is stored as 0.
                val serverOffset = offset ?: 0L
                controller.setServerOffset(serverOffset)
                controller.setInternetReady(true)
                // Command subscription waits until the session is both active and connected to the
                // relay.
                if (controller.getActive() && controller.getServerConnected()) {
                    controller.subscribeCommands()
                }
                controller.publishState()
            }
            else -> {
                val relayConnected = snapshot.getValue(Boolean::class.java) == true
                // The relay flag counts only while the network monitor also reports online, so
                // either one turning false marks the server as disconnected.
                val connected = relayConnected && controller.getNetworkMonitor().isOnline()
                controller.setServerConnected(connected)
                Log.i("PrilaNor", "relay_connected=" + connected + " role=" + controller.getRole())
                if (controller.getServerConnected()) {
                    // Sign-in is triggered only if auth is not ready yet.
                    if (!controller.getAuthReady()) {
                        controller.signIn()
                    }
                    if (controller.getActive()) {
                        controller.subscribeCommands()
                    }
                } else {
                    // On disconnect the session epoch is bumped, the receiver and last status are
                    // cleared, the session is torn down and the connection tracker is reset.
                    controller.setSessionEpoch(controller.getSessionEpoch() + 1L)
                    controller.setReceiverRef(null)
                    controller.setLastStatus(null)
                    controller.teardownSession(true)
                    controller.getConnectionTracker().reset()
                }
                controller.publishState()
            }
        }
    }

    override fun onCancelled(databaseError: DatabaseError) {
        when (kind) {
            0 -> {
                // A cancelled offset read only clears internet readiness and does not publish
                // state.
                controller.setInternetReady(false)
            }
            else -> {
                controller.setServerConnected(false)
                controller.publishState()
            }
        }
    }
}
