/*
 * Checks that a linked receiver publishes its presence under its owner's receivers node while it
 * is active, and that the node shows it offline once it is made inactive or the database
 * connection drops. It also checks that a controller's state lists the receivers written under its
 * own node. Each test builds a new Phone, whose helpers run the main looper after each write, so
 * listeners have fired before any assertion.
 */
package app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PresenceTest {
    @Test
    fun activeLinkedReceiverKeepsItsPresence() {
        val phone = Phone().linkedReceiver("controller-1").active()
        val presence = phone.read("homes/controller-1/receivers/${phone.uid}") as Map<*, *>
        assertEquals("Küche", presence["name"])
        assertEquals(true, presence["online"])
        assertEquals(false, presence["playing"])

        phone.repository.setActive(false)
        phone.idle()
        assertEquals(false, phone.read("homes/controller-1/receivers/${phone.uid}/online"))
    }

    @Test
    fun presenceGoesOfflineWhenTheConnectionDrops() {
        val phone = Phone().linkedReceiver("controller-1").active()
        // The idle that follows lets anything the disconnect queued on the main looper run before
        // the read.
        phone.database.goOffline()
        phone.idle()
        assertEquals(false, phone.read("homes/controller-1/receivers/${phone.uid}/online"))
    }

    @Test
    fun controllerListsItsReceivers() {
        val phone = Phone()
        phone.setup("controller")
        phone.listReceiver("receiver-1")
        val devices = phone.state["devices"] as List<*>
        assertEquals("receiver-1", (devices.single() as Map<*, *>)["id"])
        assertEquals("Bad", (devices.single() as Map<*, *>)["name"])
    }
}
