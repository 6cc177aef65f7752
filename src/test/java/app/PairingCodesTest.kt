/*
 * Unit-tests PairingCodes without Android. A payload needs the v1 prefix and an uppercase code. A
 * typed code is trimmed, stripped of dashes and whitespace, and uppercased, and it is rejected at
 * the wrong length or with 1 or O.
 */
package app

import app.remote.PairingCodes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class PairingCodesTest {
    @Test
    fun payloadNeedsThePrefixAndAValidCode() {
        assertEquals("ABCDEFGHJKLMNPQR", PairingCodes.parsePairingPayload("prilanor://pair/v1/ABCDEFGHJKLMNPQR"))
        assertEquals(
            "Das ist kein Music-Remote-QR-Code.",
            assertThrows(IllegalArgumentException::class.java) { PairingCodes.parsePairingPayload("prilanor://pair/v2/ABCDEFGHJKLMNPQR") }.message
        )
        // Unlike a typed code, a lowercase code inside a payload is not uppercased but rejected.
        assertEquals(
            "Der Music-Remote-QR-Code ist ungültig.",
            assertThrows(IllegalArgumentException::class.java) { PairingCodes.parsePairingPayload("prilanor://pair/v1/abcdefghjklmnpqr") }.message
        )
    }

    @Test
    fun typedCodesAreNormalizedAndChecked() {
        assertEquals("ABCDEFGHJKLMNPQR", PairingCodes.normalizePairingCode(" abcd-efgh\tjklm npqr "))
        // The cases are one character too short, one too long, a digit 1, and a letter O.
        for (code in listOf("ABCDEFGHJKLMNPQ", "ABCDEFGHJKLMNPQRS", "ABCDEFGHJKLMNPQ1", "ABCDEFGHJKLMNPQO")) {
            assertThrows(IllegalArgumentException::class.java) { PairingCodes.normalizePairingCode(code) }
        }
    }
}
