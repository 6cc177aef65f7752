/*
 * Tests invite creation and the pairing QR code. A controller's invite is a 16-character code
 * without I, O, 0 or 1, stored under invites/code with its owner and a future expiresAt. pairingQr
 * returns PNG bytes whose QR code decodes to the pairing link. Invites are refused on a receiver,
 * on a Free controller that already has two receivers, and when offline.
 */
package app

import android.graphics.BitmapFactory
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InviteTest {
    @Test
    fun inviteWritesTheCodeWithOwnerAndExpiry() {
        val phone = Phone()
        phone.setup("controller")
        val code = phone.call("invite").value as String
        assertTrue(code.matches(Regex("[A-HJ-NP-Z2-9]{16}")))
        val invite = phone.read("invites/$code") as Map<*, *>
        assertEquals(phone.uid, invite["owner"])
        assertTrue((invite["expiresAt"] as Long) > System.currentTimeMillis())
    }

    @Test
    fun pairingQrIsAPngOfThePairingLink() {
        val phone = Phone()
        val png = phone.call("pairingQr", mapOf("code" to "abcd-efgh-jkmn-pqrs")).value as ByteArray
        // The first four bytes are the standard PNG signature.
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), png.copyOf(4))
        val bitmap = BitmapFactory.decodeByteArray(png, 0, png.size)
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
        // The dashed lowercase code appears in the link uppercased and without dashes.
        assertEquals("prilanor://pair/v1/ABCDEFGHJKMNPQRS", text)
    }

    @Test
    fun inviteRefusesReceiversFullControllersAndOffline() {
        val phone = Phone()
        phone.setup("receiver")
        assertEquals("Verbindungscodes werden auf der Fernbedienung erstellt.", phone.call("invite").message)

        phone.setup("controller")
        phone.listReceiver("receiver-1").listReceiver("receiver-2")
        // A Free controller with two receivers is refused; the Pro entitlement, followed by setup
        // again, lifts the limit.
        assertEquals("Free: maximal zwei Empfänger. Vorhandene Kopplungen bleiben erhalten.", phone.call("invite").message)
        phone.write("entitlements/${phone.uid}", mapOf("pro" to true))
        phone.setup("controller")
        assertEquals(null, phone.call("invite").code)

        phone.database.goOffline()
        // idle lets the offline change take effect before the call.
        phone.idle()
        assertEquals("Keine Internetverbindung. Bitte erneut versuchen.", phone.call("invite").message)
    }
}
