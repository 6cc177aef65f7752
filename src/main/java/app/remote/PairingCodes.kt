/*
 * Validates pairing codes from a scanned QR payload or from manual entry. Both paths end in the
 * same pattern check and throw IllegalArgumentException with a user-facing message on failure.
 */
package app.remote

import java.util.Locale

internal object PairingCodes {
    /**
     * Sixteen characters from A to Z and 2 to 9, excluding I, O, 0 and 1.
     */
    private val PAIR_CODE_PATTERN =
        """[A-HJ-NP-Z2-9]{16}""".toRegex()

    fun parsePairingPayload(payload: String): String {
        require(
            payload.startsWith(
                "prilanor://pair/v1/",
            ),
        ) { "Das ist kein Music-Remote-QR-Code." }
        val code =
            if (payload.startsWith(
                    "prilanor://pair/v1/",
                )
            ) {
                payload.substring(
                    "prilanor://pair/v1/".length,
                )
            } else {
                payload
            }
        require(PAIR_CODE_PATTERN.matches(code)) {
            "Der Music-Remote-QR-Code ist ungültig."
        }
        return code
    }

    /**
     * Uppercasing and removing whitespace and hyphens lets grouped lowercase input match.
     */
    fun normalizePairingCode(pairingCode: String): String {
        val code =
            pairingCode.uppercase(
                Locale.ROOT,
            ).replace(
                "[\\s-]".toRegex(),
                "",
            )
        require(PAIR_CODE_PATTERN.matches(code)) {
            "Bitte den vollständigen Verbindungscode eingeben."
        }
        return code
    }
}
