/*
 * Tests favorites stored as one JSON string: "[]" before any save, the saved text read back
 * unchanged, and a 16,000-character limit.
 */
package app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FavoritesTest {
    @Test
    fun favoritesAreSavedAndReadBack() {
        val phone = Phone()
        assertEquals("[]", phone.call("favorites").value)
        phone.call("saveFavorites", mapOf("json" to """[{"id":"receiver-1"}]"""))
        assertEquals("""[{"id":"receiver-1"}]""", phone.call("favorites").value)
    }

    @Test
    fun saveFavoritesRefusesMoreThan16000Characters() {
        val phone = Phone()
        assertEquals(null, phone.call("saveFavorites", mapOf("json" to "x".repeat(16_000))).code)
        assertEquals("request_failed", phone.call("saveFavorites", mapOf("json" to "y".repeat(16_001))).code)
        // The rejected 16,001-character save leaves the earlier value in place.
        assertEquals("x".repeat(16_000), phone.call("favorites").value)
    }
}
