/*
 * Applies one database snapshot in one of three ways chosen by mode. Mode 0 reads the active flag
 * into proGranted and pushes state. Mode 1 turns the children into the device list. Any other mode
 * reconciles the stored owner with the snapshot's owner, unpairing locally when an existing owner
 * changes.
 */
package app.remote

import android.content.Intent
import com.google.firebase.database.DataSnapshot
import de.prilanor.privateapp.ReceiverService

class ActiveStateHandler(val controller: PairingRepository, val mode: Int) : Function1<DataSnapshot, Unit> {
    override fun invoke(snapshot: DataSnapshot) {
        when (mode) {
            0 -> {
                // Comparing with true makes a missing or null active value count as false.
                val value = snapshot.child("active").getValue(Boolean::class.java) == true
                controller.proGranted = value
                controller.pushState()
            }
            1 -> {
                val data = mutableListOf<Map<String, Any?>>()
                for (child in snapshot.children) {
                    // A child whose value is not a map becomes an empty map, and its keys are
                    // turned into strings. The child key is then added as id; on a clash it
                    // replaces any id field in the data, because the right side of map + pair
                    // wins.
                    val map = (child.value as? Map<*, *>)?.entries?.associate { it.key.toString() to it.value } ?: emptyMap()
                    data.add(map + ("id" to child.key))
                }
                controller.devices = data
            }
            else -> {
                val newOwner = snapshot.child("owner").getValue(String::class.java).orEmpty()
                val old = controller.getOwner()
                val ctx = controller.context
                val prefs = controller.prefs
                if (newOwner != old) {
                    // Unpairing runs only when an owner was stored before. A first owner, where
                    // the old value is empty, is just saved.
                    if (controller.getOwner().isNotEmpty()) {
                        prefs.edit().putBoolean("remoteAccess", false).apply()
                        controller.setActive(false)
                        ctx.stopService(Intent(ctx, ReceiverService::class.java))
                        controller.lastError = "Dieses Gerät wurde entkoppelt."
                    }
                    prefs.edit().putString("owner", newOwner).apply()
                }
                // Runs on every snapshot that is active with a non-empty owner, even when the
                // owner is unchanged.
                if (controller.active && newOwner.isNotEmpty()) {
                    controller.authenticate()
                    controller.registerPresence()
                }
            }
        }
    }
}
