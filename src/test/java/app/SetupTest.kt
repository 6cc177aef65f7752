/*
 * Checks the setup call and the settings calls against the state events sent to the Flutter side.
 * A valid role and a trimmed name appear in the state. A bad role or a blank name is refused and
 * leaves the role empty. The selected receiver, the battery note and the pro preview show up in
 * later state events.
 */
package app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SetupTest {
    @Test
    fun setupStoresRoleAndNameForTheState() {
        val phone = Phone()
        assertEquals(null, phone.setup("controller", "  Küche ").code)
        phone.call("state")
        assertEquals("controller", phone.state["role"])
        assertEquals("Küche", phone.state["name"])
    }

    @Test
    fun setupRefusesABadRoleOrAnEmptyName() {
        val phone = Phone()
        assertEquals("Bitte eine gültige Geräterolle wählen.", phone.setup("boss").message)
        assertEquals("Bitte einen Gerätenamen eingeben.", phone.setup("receiver", "   ").message)
        assertEquals("", phone.state["role"])
    }

    @Test
    fun settingsReachTheState() {
        val phone = Phone()
        phone.setup("controller")
        // remoteAccess is refused with this message while the phone is a controller, but the same
        // call takes effect once the phone is a receiver.
        assertEquals("Check failed.", phone.call("remoteAccess", mapOf("enabled" to true)).message)
        phone.call("select", mapOf("id" to "receiver-1"))
        phone.call("batteryExplained")
        phone.call("previewPro", mapOf("enabled" to true))
        assertEquals(null, phone.call("retry").code)
        assertEquals("receiver-1", phone.state["selected"])
        assertEquals(true, phone.state["batteryExplained"])
        assertEquals(true, phone.state["pro"])

        phone.setup("receiver")
        phone.call("remoteAccess", mapOf("enabled" to true))
        assertEquals(true, phone.state["remoteAccess"])
    }
}
