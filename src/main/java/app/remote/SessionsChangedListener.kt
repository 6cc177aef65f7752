package app.remote

import android.media.session.MediaController
import android.media.session.MediaSessionManager

/** Hands each new list of active sessions to MediaPlayerController.selectActiveSession. */
internal class SessionsChangedListener(private val player: MediaPlayerController) :
    MediaSessionManager.OnActiveSessionsChangedListener {
    override fun onActiveSessionsChanged(controllers: List<MediaController>?) =
        player.selectActiveSession(controllers.orEmpty())
}
