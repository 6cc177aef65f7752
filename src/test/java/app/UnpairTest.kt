/*
 * Checks unpairing from both sides. A receiver deletes its own link and then reports an empty
 * owner. A controller must name the receiver whose link it deletes, and is refused without one.
 */
package app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnpairTest {
    @Test
    fun receiverUnpairRemovesTheLinkAndForgetsTheOwner() {
        val phone = Phone().linkedReceiver("controller-1")
        assertEquals("controller-1", phone.state["owner"])
        assertEquals(null, phone.call("unpair").code)
        assertEquals(null, phone.read("links/${phone.uid}"))
        phone.call("state")
        assertEquals("", phone.state["owner"])
    }

    @Test
    fun controllerUnpairRemovesTheChosenReceiversLink() {
        val phone = Phone()
        phone.setup("controller")
        // The link is written as the receiver's side would leave it, owned by this controller's
        // uid.
        phone.write("links/receiver-1", mapOf("owner" to phone.uid))
        assertEquals("Bitte einen Empfänger auswählen.", phone.call("unpair").message)
        assertEquals(null, phone.call("unpair", mapOf("id" to "receiver-1")).code)
        assertEquals(null, phone.read("links/receiver-1"))
    }
}
