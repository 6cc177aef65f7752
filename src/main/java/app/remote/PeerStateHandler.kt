/*
 * Reacts to database snapshots for a remote session, with kind choosing the branch: 0 reads a pro
 * flag, 1 rebuilds the peer list, and any other value reconciles the stored owner. Each branch
 * writes what it read into the RemoteSession it was given, so the handler keeps no state of its
 * own.
 */
package app.remote

import android.content.Intent
import com.google.firebase.database.DataSnapshot
import de.prilanor.privateapp.ReceiverService
import org.json.JSONArray
import org.json.JSONObject

class PeerStateHandler(
    private val controller: RemoteSession,
    private val kind: Int,
) : (DataSnapshot) -> Unit {
    override fun invoke(snapshot: DataSnapshot) {
        when (kind) {
            0 -> {
                // A missing or null "active" child counts as false, because only an exact true
                // passes the comparison.
                val active = snapshot.child("active").getValue(Boolean::class.java) == true
                controller.setProEnabled(active)
                controller.publishState()
            }
            1 -> {
                val devices = mutableListOf<Map<String, Any?>>()
                for (child in snapshot.children) {
                    // A child whose value is not a map becomes an empty map, so that peer ends up
                    // holding only its id.
                    val peer = (child.value as? Map<*, *>)?.entries?.associate { it.key.toString() to it.value } ?: emptyMap()
                    val id = child.key
                    // The snapshot key is added last, so it overrides any "id" field stored inside
                    // the peer value.
                    val map = peer + mapOf("id" to id)
                    devices.add(map)
                }
                controller.setDeviceList(devices)
                val registry = controller.getRegistry()
                val deviceList = controller.getDeviceList()
                // Each peer is fingerprinted as id followed by lanKey, e.g. id "p1" with lanKey
                // "k9" gives "p1k9"; a missing key prints as "null".
                val oldKeys = registry.peers.map { "${it["id"]}${it["lanKey"]}" }.toSet()
                val filtered = deviceList.map { entry ->
                    entry.filterKeys { it in listOf("id", "name", "lanKey", "platform") }
                }
                registry.peers = filtered.toMutableList()
                registry.session.getPrefs().edit()
                    .putString("lanPeers", JSONArray(registry.peers.map { JSONObject(it) }).toString())
                    .apply()
                // Only restart discovery when an id or LAN key actually changed
                if (oldKeys != registry.peers.map { "${it["id"]}${it["lanKey"]}" }.toSet()) {
                    registry.restartDiscovery()
                }
                // Cached info and state for peers no longer listed are dropped, so both maps stay
                // keyed by current ids only.
                val ids = registry.peers.map { it["id"] }.toSet()
                registry.peerInfo.keys.retainAll(ids)
                registry.peerState.keys.retainAll(ids)
            }
            else -> {
                val owner = snapshot.child("owner").getValue(String::class.java) ?: ""
                val currentOwner = controller.getOwner()
                val context = controller.getContext()
                val prefs = controller.getPrefs()
                if (owner != currentOwner) {
                    // Shutdown runs only if an owner was set before: remote access is turned off,
                    // the receiver service is stopped and an error message is set before the new
                    // owner is stored.
                    if (controller.getOwner().length > 0) {
                        prefs.edit().putBoolean("remoteAccess", false).apply()
                        controller.setActive(false)
                        val intent = Intent(context, ReceiverService::class.java)
                        context.stopService(intent)
                        controller.setLastError("Dieses Gerät wurde entkoppelt.")
                    }
                    prefs.edit().putString("owner", owner).apply()
                }
                // Receiving and command subscription restart only while the session is active and
                // has an owner.
                if (controller.getActive() && owner.length > 0) {
                    controller.registerReceiver()
                    controller.subscribeCommands()
                }
            }
        }
    }
}
