/*
 * Tests commands on both sides. An active receiver runs a command from commands/uid, acks OK and
 * deletes the command. A controller writes the command, turns a non-OK ack into a message, reports
 * a missing ack after a timeout, and refuses unsupported types and offline or unknown receivers
 * without writing anything.
 */
package app

import android.content.Context
import android.media.AudioManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommandTest {
    @Test
    fun activeReceiverRunsACommandAndAcks() {
        val phone = Phone().linkedReceiver().active()
        phone.write("commands/${phone.uid}/c1", mapOf("type" to "SET_VOLUME", "value" to 50))
        assertEquals(mapOf("status" to "OK"), phone.read("acks/${phone.uid}/c1"))
        assertEquals(null, phone.read("commands/${phone.uid}/c1"))
        val audio = phone.activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The percentage is rounded to the nearest stream step; with a maximum of 15, (50 * 15 +
        // 50) / 100 = 8, which is 7.5 rounded up.
        assertEquals((50 * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + 50) / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun controllerReportsANonOkAck() {
        val phone = Phone()
        phone.setup("controller")
        phone.listReceiver("receiver-1")
        // A null code means the call itself succeeded; the outcome of the command arrives later as
        // an ack.
        assertEquals(null, phone.call("command", mapOf("id" to "receiver-1", "type" to "NEXT")).code)
        val (key, command) = (phone.read("commands/receiver-1") as Map<*, *>).entries.single()
        assertEquals("NEXT", (command as Map<*, *>)["type"])
        phone.write("acks/receiver-1/$key", mapOf("status" to "NO_SESSION"))
        // A NO_SESSION status is shown as a user message, after which the command and the ack are
        // both removed.
        assertEquals(listOf("Kein Musikplayer aktiv. Bitte den gewünschten Player auf dem Empfänger öffnen."), phone.messages)
        assertEquals(null, phone.read("commands/receiver-1"))
        assertEquals(null, phone.read("acks/receiver-1"))
        phone.later(10_000)
        // After a non-OK ack, no timeout message follows.
        assertEquals(1, phone.messages.size)
    }

    @Test
    fun controllerReportsATimeout() {
        val phone = Phone()
        phone.setup("controller")
        phone.listReceiver("receiver-1")
        phone.call("command", mapOf("id" to "receiver-1", "type" to "PLAY"))
        phone.later(8_400)
        assertEquals(emptyList<Any>(), phone.messages)
        phone.later(200)
        // The ack timeout falls between 8.4 s and 8.6 s after the call, and on timeout the command
        // is deleted as well.
        assertEquals(listOf("Keine Bestätigung vom Empfänger. Verbindung prüfen."), phone.messages)
        assertEquals(null, phone.read("commands/receiver-1"))
    }

    @Test
    fun commandRefusesUnknownTypesAndOfflineReceivers() {
        val phone = Phone()
        phone.setup("controller")
        phone.listReceiver("receiver-1").listReceiver("receiver-2", online = false)
        assertEquals("Dieser Befehl wird nicht unterstützt.", phone.call("command", mapOf("id" to "receiver-1", "type" to "EJECT")).message)
        assertEquals("Bad ist offline.", phone.call("command", mapOf("id" to "receiver-2", "type" to "PLAY")).message)
        // A listed offline receiver is named in the message, while an unknown id gets the generic
        // offline text.
        assertEquals("Empfänger ist offline.", phone.call("command", mapOf("id" to "receiver-3", "type" to "PLAY")).message)
        // An updatedAt 90 s in the past makes a listed receiver count as offline, so the staleness
        // limit is below 90 s.
        phone.write("homes/${phone.uid}/receivers/receiver-1/updatedAt", System.currentTimeMillis() - 90_000)
        assertEquals("Bad ist offline.", phone.call("command", mapOf("id" to "receiver-1", "type" to "PLAY")).message)
        // No refusal wrote a command.
        assertEquals(null, phone.read("commands"))
    }
}
