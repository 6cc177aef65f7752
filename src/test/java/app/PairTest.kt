/*
 * Tests pairing on the receiver. A typed code is normalized and matched to an unexpired invite,
 * then written to links/uid with its owner and code; the invite is deleted and the state shows the
 * owner. Short, unknown and expired codes are refused. scanPairingQr goes through the camera
 * permission and the scanner intent, and answers with the parsed code or an error.
 */
package app

import android.Manifest
import android.app.Activity
import android.content.Intent
import de.prilanor.privateapp.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PairTest {
    /**
     * Sixteen characters from the invite alphabet, the form that normalization produces.
     */
    private val code = "ABCDEFGHJKLMNPQR"

    /**
     * A negative expiresIn writes an invite that has already expired.
     */
    private fun invite(phone: Phone, expiresIn: Long = 60_000) =
        phone.write("invites/$code", mapOf("owner" to "controller-1", "expiresAt" to System.currentTimeMillis() + expiresIn))

    @Test
    fun pairWithATypedCodeWritesTheLink() {
        val phone = Phone()
        phone.setup("receiver")
        invite(phone)
        // Lowercase letters, dashes and spaces are normalized to the stored code.
        assertEquals(null, phone.call("pair", mapOf("code" to "abcd-efgh jklm-npqr")).code)
        assertEquals(mapOf("owner" to "controller-1", "code" to code), phone.read("links/${phone.uid}"))
        assertEquals(null, phone.read("invites/$code"))
        assertEquals("controller-1", phone.state["owner"])
    }

    @Test
    fun pairRefusesShortUnknownAndExpiredCodes() {
        val phone = Phone()
        phone.setup("receiver")
        assertEquals("Bitte den vollständigen Verbindungscode eingeben.", phone.call("pair", mapOf("code" to code.drop(1))).message)
        assertEquals("invalid", phone.call("pair", mapOf("code" to code)).code)
        invite(phone, expiresIn = -1)
        // Unknown and expired codes both answer code "invalid", and no link is written.
        assertEquals("invalid", phone.call("pair", mapOf("code" to code)).code)
        assertEquals(null, phone.read("links/${phone.uid}"))
    }

    @Test
    fun scanPairingQrAnswersTheScannedCode() {
        val phone = Phone()
        phone.setup("receiver")
        shadowOf(phone.activity.application).grantPermissions(Manifest.permission.CAMERA)
        val answer = phone.call("scanPairingQr")
        assertEquals(0, answer.answered)
        // While the first call is pending, a second one is refused at once.
        assertEquals("Der QR-Scanner ist bereits geöffnet.", phone.call("scanPairingQr").message)
        val scanner = shadowOf(phone.activity).nextStartedActivityForResult
        assertEquals(MainActivity.SCAN_ACTION, scanner.intent.action)
        // The scanner's RESULT_OK with a SCAN_RESULT link answers the pending call with the bare
        // code.
        shadowOf(phone.activity).receiveResult(scanner.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "prilanor://pair/v1/$code"))
        assertEquals(code, answer.value)

        val foreign = phone.call("scanPairingQr")
        val again = shadowOf(phone.activity).nextStartedActivityForResult
        shadowOf(phone.activity).receiveResult(again.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "https://example.org/$code"))
        // A link without the pairing prefix fails with the parser's message.
        assertEquals("Das ist kein Music-Remote-QR-Code.", foreign.message)
    }

    @Test
    fun scanPairingQrAsksForTheCameraAndAnswersARefusal() {
        val phone = Phone()
        phone.setup("receiver")
        val answer = phone.call("scanPairingQr")
        val request = shadowOf(phone.activity).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions.single())
        // -1 is PackageManager.PERMISSION_DENIED; the refusal answers with an error and clears
        // pendingResult.
        phone.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1))
        assertEquals("Bitte den Kamerazugriff erlauben.", answer.message)
        assertEquals(null, phone.activity.pendingResult)
    }
}
