/*
 * Tests MediaPlayerController against Robolectric's shadow session manager and audio manager.
 * Volume works without notification access. Transport commands need access, then a session, then
 * the advertised action, in that order of checks. When reselecting, the controller prefers a
 * playing session and otherwise keeps the current one, and revoking access clears the session.
 */
package app

import android.content.ComponentName
import android.content.Context
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.provider.Settings
import app.remote.MediaPlayerController
import de.prilanor.privateapp.MediaAccessService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaPlayerControllerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The change callback is a no-op, because the tests read the state directly.
     */
    private val player = MediaPlayerController(context) {}

    /**
     * Lists this app's MediaAccessService in the secure setting that grants notification-listener
     * access, which the session manager requires.
     */
    private fun grantAccess() = Settings.Secure.putString(
        context.contentResolver,
        "enabled_notification_listeners",
        ComponentName(context, MediaAccessService::class.java).flattenToString()
    )

    /**
     * Builds a real session, gives its controller the package, playback state and duration (0 by
     * default), and registers it with the shadow manager as active.
     */
    private fun session(packageName: String, state: Int, actions: Long = 0, duration: Long = 0): MediaController {
        val controller = MediaSession(context, packageName).controller
        shadowOf(controller).setPackageName(packageName)
        playback(controller, state, actions)
        shadowOf(controller).setMetadata(MediaMetadata.Builder().putLong(MediaMetadata.METADATA_KEY_DURATION, duration).build())
        sessions.addController(controller)
        return controller
    }

    /**
     * The actions bitmask decides which commands count as supported; the position is 0 and the
     * speed is 1.
     */
    private fun playback(controller: MediaController, state: Int, actions: Long = 0) =
        shadowOf(controller).setPlaybackState(PlaybackState.Builder().setState(state, 0, 1f).setActions(actions).build())

    /**
     * A getter, so each use fetches the shadow again.
     */
    private val sessions get() = shadowOf(context.getSystemService(MediaSessionManager::class.java))

    /**
     * The chosen session's package, as reported in the player state.
     */
    private fun chosen(): Any? = player.getPlayerState()["mediaApp"]

    @Test
    fun setVolumeMapsPercentToTheStreamWithoutAccess() {
        val audio = context.getSystemService(AudioManager::class.java)
        assertEquals("OK", player.sendCommand(100, "SET_VOLUME"))
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals("OK", player.sendCommand(0, "SET_VOLUME"))
        // 100 percent maps to the stream maximum and 0 to silence.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun transportCommandsNeedAccessASessionAndTheAction() {
        // Permission is checked before the session, and the session before the action.
        assertEquals("NO_PERMISSION", player.sendCommand(0, "PLAY"))
        grantAccess()
        assertEquals("NO_SESSION", player.sendCommand(0, "PLAY"))
        session("com.example.a", PlaybackState.STATE_PAUSED, PlaybackState.ACTION_PLAY)
        assertEquals("OK", player.sendCommand(0, "PLAY"))
        assertEquals("UNSUPPORTED", player.sendCommand(0, "NEXT"))
        // A missing action and an unknown command word both give UNSUPPORTED.
        assertEquals("UNSUPPORTED", player.sendCommand(0, "EJECT"))
    }

    @Test
    fun toggleFollowsThePlaybackState() {
        grantAccess()
        val controller = session("com.example.a", PlaybackState.STATE_PLAYING, PlaybackState.ACTION_PLAY)
        // TOGGLE on a playing session needs a pause action, and only PLAY is advertised; once the
        // session is paused, PLAY applies.
        assertEquals("UNSUPPORTED", player.sendCommand(0, "TOGGLE"))
        playback(controller, PlaybackState.STATE_PAUSED, PlaybackState.ACTION_PLAY)
        assertEquals("OK", player.sendCommand(0, "TOGGLE"))
    }

    @Test
    fun seekNeedsALengthAndTheSeekAction() {
        grantAccess()
        val controller = session("com.example.a", PlaybackState.STATE_PLAYING, PlaybackState.ACTION_SEEK_TO)
        // With duration 0 there is no length, so SEEK is refused even with ACTION_SEEK_TO.
        assertEquals("UNSUPPORTED", player.sendCommand(30, "SEEK"))
        shadowOf(controller).setMetadata(MediaMetadata.Builder().putLong(MediaMetadata.METADATA_KEY_DURATION, 240_000).build())
        // With a 240 s length, a seek request of 300 is still accepted.
        assertEquals("OK", player.sendCommand(300, "SEEK"))
        playback(controller, PlaybackState.STATE_PLAYING, PlaybackState.ACTION_PLAY)
        // Without ACTION_SEEK_TO, SEEK is refused despite the length.
        assertEquals("UNSUPPORTED", player.sendCommand(30, "SEEK"))
    }

    @Test
    fun sessionChoicePrefersPlayingThenCurrent() {
        grantAccess()
        session("com.example.a", PlaybackState.STATE_PAUSED)
        val b = session("com.example.b", PlaybackState.STATE_PLAYING)
        // Selection happens on refreshSessions, and the playing session b wins over the paused a.
        player.refreshSessions()
        assertEquals("com.example.b", chosen())

        playback(b, PlaybackState.STATE_PAUSED)
        player.refreshSessions()
        // When b pauses and nothing plays, b stays chosen because it is current.
        assertEquals("com.example.b", chosen())

        sessions.clearControllers()
        val a = session("com.example.a", PlaybackState.STATE_PAUSED)
        player.refreshSessions()
        // After the list is cleared, a paused a does not replace b as the reported app.
        assertEquals("com.example.b", chosen())

        playback(a, PlaybackState.STATE_PLAYING)
        player.refreshSessions()
        // Once a plays, it takes over.
        assertEquals("com.example.a", chosen())
    }

    @Test
    fun noAccessClearsTheSession() {
        grantAccess()
        session("com.example.a", PlaybackState.STATE_PLAYING)
        player.refreshSessions()
        assertEquals(true, player.getPlayerState()["hasSession"])
        // An empty listener setting revokes access, and the next refresh drops the session.
        Settings.Secure.putString(context.contentResolver, "enabled_notification_listeners", "")
        player.refreshSessions()
        assertEquals(false, player.getPlayerState()["hasSession"])
    }
}
