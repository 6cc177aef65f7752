package app.remote

import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.PlaybackState

/** Reselects when the chosen session's playback or track changes, or the session ends. */
internal class SessionCallback(private val player: MediaPlayerController) : MediaController.Callback() {
    override fun onPlaybackStateChanged(state: PlaybackState?) = player.refreshSessions()

    override fun onMetadataChanged(metadata: MediaMetadata?) = player.refreshSessions()

    override fun onSessionDestroyed() = player.refreshSessions()
}
