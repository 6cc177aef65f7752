/*
 * Checks that opening the app gives the phone a non-empty uid, that the state call answers exactly
 * once, and that the last state event carries that uid and shows the phone as connected.
 */
package app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startSignsInAndStreamsState() {
        val phone = Phone()
        val answer = phone.call("state")
        assertEquals(1, answer.answered)
        assertTrue(phone.uid.isNotEmpty())
        assertEquals(phone.uid, phone.state["uid"])
        assertEquals(true, phone.state["connected"])
    }
}
