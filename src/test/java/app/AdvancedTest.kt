/*
 * Tests the advanced request and reply exchange over advancedRequests and advancedReplies from
 * both sides. On the controller side, a call resolves with a reply that carries its own uid as
 * owner, fails on a foreign owner or on silence, and is refused without the Pro entitlement for
 * the SHUTDOWN type. On the receiver side, an active receiver answers each request key once and
 * replies UNSUPPORTED to unknown types. For OPEN_APP it launches the player and replies OPENED
 * later.
 */
package app

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdvancedTest {
    /**
     * This controller setup with receiver-1 listed is shared by every controller-side test here.
     */
    private fun controller(): Phone {
        val phone = Phone()
        phone.setup("controller")
        phone.listReceiver("receiver-1")
        return phone
    }

    /**
     * single() fails the test unless the call wrote exactly one request.
     */
    private fun requestKey(phone: Phone) = (phone.read("advancedRequests/receiver-1") as Map<*, *>).keys.single()

    @Test
    fun controllersCallIsAnsweredWithTheReply() {
        val phone = controller()
        val answer = phone.call("advanced", mapOf("id" to "receiver-1", "type" to "PLAYERS"))
        val key = requestKey(phone)
        val request = phone.read("advancedRequests/receiver-1/$key") as Map<*, *>
        assertEquals("PLAYERS", request["type"])
        assertEquals(phone.uid, request["owner"])
        phone.write("advancedReplies/receiver-1/$key", mapOf("owner" to phone.uid, "result" to "OK"))
        // The reply is delivered only when its owner matches, and both the request node and the
        // reply node are removed afterwards.
        assertEquals(mapOf("owner" to phone.uid, "result" to "OK"), answer.value)
        assertEquals(null, phone.read("advancedRequests/receiver-1"))
        assertEquals(null, phone.read("advancedReplies/receiver-1"))
        phone.later(20_000)
        // Running 20 s past any timeout proves that the call was answered once and no timeout
        // error followed.
        assertEquals(1, answer.answered)
    }

    @Test
    fun aForeignReplyOrNoReplyErrs() {
        val phone = controller()
        val foreign = phone.call("advanced", mapOf("id" to "receiver-1", "type" to "WAKE"))
        phone.write("advancedReplies/receiver-1/${requestKey(phone)}", mapOf("owner" to "someone-else", "result" to "OK"))
        // A reply whose owner is not this controller's uid fails the call instead of answering it.
        assertEquals("Antwort gehört zu einer anderen Kopplung.", foreign.message)

        val silent = phone.call("advanced", mapOf("id" to "receiver-1", "type" to "OPEN_APP"))
        // With no reply, the call fails after at most 15 s and its request is deleted.
        phone.later(15_000)
        assertEquals("Keine Antwort. Empfänger aktivieren und auf beiden Geräten aktualisieren.", silent.message)
        assertEquals(null, phone.read("advancedRequests/receiver-1"))
    }

    @Test
    fun otherTypesNeedPro() {
        val phone = controller()
        assertEquals("Music Remote Pro erforderlich.", phone.call("advanced", mapOf("id" to "receiver-1", "type" to "SHUTDOWN")).message)
        phone.write("entitlements/${phone.uid}", mapOf("pro" to true))
        phone.setup("controller")
        // After the Pro entitlement is written and setup runs again, SHUTDOWN is sent and waits
        // for a reply; an answered count of 0 means neither an error nor a value yet.
        assertEquals(0, phone.call("advanced", mapOf("id" to "receiver-1", "type" to "SHUTDOWN")).answered)
    }

    @Test
    fun activeReceiverAnswersEachRequestOnce() {
        val phone = Phone().linkedReceiver("controller-1")
        phone.install()
        phone.active()
        phone.write("advancedRequests/${phone.uid}/k1", mapOf("type" to "PLAYERS", "owner" to "controller-1"))
        val reply = phone.read("advancedReplies/${phone.uid}/k1") as Map<*, *>
        assertEquals("controller-1", reply["owner"])
        // The players list comes from MusicApps.names, with one entry per known package and its
        // display name.
        assertEquals(listOf(mapOf("package" to "com.google.android.apps.youtube.music", "name" to "YouTube Music")), reply["players"])
        assertEquals(null, phone.read("advancedRequests/${phone.uid}"))

        phone.write("advancedReplies/${phone.uid}/k1", null)
        phone.write("advancedRequests/${phone.uid}/k1", mapOf("type" to "PLAYERS", "owner" to "controller-1"))
        // Writing the same key k1 again gets no second reply, so a key is answered at most once.
        assertEquals(null, phone.read("advancedReplies/${phone.uid}/k1"))

        phone.write("advancedRequests/${phone.uid}/k2", mapOf("type" to "SHUTDOWN", "owner" to "controller-1"))
        // SHUTDOWN is answered UNSUPPORTED by the receiver even though the controller allows it
        // with Pro.
        assertEquals("UNSUPPORTED", (phone.read("advancedReplies/${phone.uid}/k2") as Map<*, *>)["result"])
        phone.later(30_000)
        // Replies are removed again within 30 s.
        assertEquals(null, phone.read("advancedReplies/${phone.uid}"))
    }

    @Test
    fun openAppOpensThePlayerAndRepliesOpened() {
        val phone = Phone().linkedReceiver("controller-1")
        phone.install()
        phone.active()
        phone.write("advancedRequests/${phone.uid}/k1", mapOf("type" to "OPEN_APP", "owner" to "controller-1", "package" to "com.google.android.apps.youtube.music"))
        val launched = shadowOf(phone.activity.application).nextStartedActivity
        assertEquals("com.google.android.apps.youtube.music", launched.`package` ?: launched.component?.packageName)
        // The launch comes from the application context rather than an activity, which requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue(launched.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // No reply comes at first, because AccessPollTask is still polling.
        assertEquals(null, phone.read("advancedReplies/${phone.uid}/k1"))
        phone.later(8_300)
        // Within 8.3 s the poll reaches its deadline without a resumed session and replies OPENED
        // rather than RESUMED.
        assertEquals("OPENED", (phone.read("advancedReplies/${phone.uid}/k1") as Map<*, *>)["result"])
    }
}
