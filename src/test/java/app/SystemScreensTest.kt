/*
 * Checks the calls that leave the app for system screens, a website, a mail or another app, by
 * reading the intents that Robolectric records as started. It also checks the calls for features
 * this build refuses. Each check uses opened(), which takes the next recorded activity intent, so
 * the checks must follow the calls in the same order.
 */
package app

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import app.remote.RemoteServiceBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SystemScreensTest {
    private fun Phone.opened(): Intent = shadowOf(activity).nextStartedActivity

    @Test
    fun systemScreensOpen() {
        val phone = Phone()
        phone.call("mediaSettings")
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, phone.opened().action)
        phone.call("accessibilitySettings")
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, phone.opened().action)
        phone.call("batterySettings")
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, phone.opened().action)
        phone.call("privacyWebsite")
        assertEquals(Uri.parse("https://app-site.example/music-remote/privacy.html"), phone.opened().data)
        phone.call("deletionEmail")
        val mail = phone.opened()
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // Only the presence of the uid in the mailto part is checked, not the address or its
        // layout.
        assertTrue(mail.data!!.schemeSpecificPart.contains(phone.uid))
    }

    @Test
    fun playersOpenOnlyWhenKnownAndInstalled() {
        val phone = Phone()
        // openPlayer is refused while YouTube Music is not installed. An installed package that is
        // not known is refused with request_failed, so installing it is not enough.
        assertEquals("Bitte YouTube Music auf diesem Gerät öffnen.", phone.call("openPlayer").message)
        phone.install("com.example.player")
        assertEquals("request_failed", phone.call("openSelectedPlayer", mapOf("package" to "com.example.player")).code)
        phone.install()
        assertEquals(null, phone.call("openSelectedPlayer", mapOf("package" to "com.google.android.apps.youtube.music")).code)
        assertEquals("com.google.android.apps.youtube.music", phone.opened().`package`)
        assertEquals(null, phone.call("openPlayer").code)
    }

    @Test
    fun screenServiceAndLiveAreNotAvailable() {
        val phone = Phone()
        assertEquals(false, phone.call("screenServiceReady").value)
        assertEquals("Check failed.", phone.call("screenServiceStart").message)
        assertEquals(null, phone.call("screenServiceStop").code)
        // screenServiceStop answers with success and asks RemoteServiceBase to stop, even though
        // the screen service was never started.
        assertEquals(RemoteServiceBase::class.java.name, shadowOf(phone.activity.application).nextStoppedService.component?.className)
        assertEquals("Experimentelles Live-Video ist in dieser Version nicht verfügbar.", phone.call("liveRequest").message)
        assertEquals("notImplemented", phone.call("unknownMethod").code)
    }
}
