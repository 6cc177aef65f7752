/*
 * Covers starting and stopping the receiver from the Flutter side. startReceiver answers with an
 * error until the phone is linked and media access is granted. Once both hold, it starts
 * ReceiverService, and the receiver shows as active and online in the state and the database only
 * while that service lives.
 */
package app

import android.content.ComponentName
import android.provider.Settings
import de.prilanor.privateapp.MediaAccessService
import de.prilanor.privateapp.ReceiverService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReceiverServiceTest {
    @Test
    fun startReceiverNeedsAPairingAndMediaAccess() {
        val phone = Phone()
        phone.setup("receiver")
        assertEquals("Bitte zuerst ein Gerät verbinden.", phone.call("startReceiver").message)
        phone.linkedReceiver()
        assertEquals("Bitte zuerst den Medienzugriff erlauben.", phone.call("startReceiver").message)
        // A refused start must not have started any service.
        assertEquals(null, shadowOf(phone.activity.application).nextStartedService)
    }

    @Test
    fun receiverServiceMakesTheReceiverActiveWhileItRuns() {
        val phone = Phone().linkedReceiver("controller-1")
        // Media access counts as granted by listing MediaAccessService in the secure setting where
        // Android keeps the enabled notification listeners.
        Settings.Secure.putString(
            phone.activity.contentResolver,
            "enabled_notification_listeners",
            ComponentName(phone.activity, MediaAccessService::class.java).flattenToString()
        )
        assertEquals(null, phone.call("startReceiver").code)
        val started = shadowOf(phone.activity.application).nextStartedService
        assertEquals(ReceiverService::class.java.name, started.component?.className)

        // Robolectric only records a started or stopped service, so the test creates
        // ReceiverService itself from the captured intent and later destroys it by hand after
        // stopReceiver.
        val service = Robolectric.buildService(ReceiverService::class.java, started).create()
        phone.idle()
        assertEquals(true, phone.state["active"])
        assertEquals(true, phone.read("homes/controller-1/receivers/${phone.uid}/online"))

        assertEquals(null, phone.call("stopReceiver").code)
        assertEquals(ReceiverService::class.java.name, shadowOf(phone.activity.application).nextStoppedService.component?.className)
        service.destroy()
        phone.idle()
        assertEquals(false, phone.state["active"])
        assertEquals(false, phone.read("homes/controller-1/receivers/${phone.uid}/online"))
    }
}
