package app.remote

import android.media.session.MediaController

/** One session that MediaPlayerController.selectActiveSession may choose. */
internal data class PlayerCandidate(
    val controller: MediaController,
    val packageName: String?,
    val playing: Boolean,
    val current: Boolean,
)
