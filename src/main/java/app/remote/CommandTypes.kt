package app.remote

/** The command words that MediaPlayerController.sendCommand handles. */
object CommandTypes {
    val supported = setOf(
        "VOLUME_UP", "VOLUME_DOWN", "SET_VOLUME", "MUTE", "UNMUTE",
        "PLAY", "PAUSE", "TOGGLE", "NEXT", "PREVIOUS", "SEEK"
    )
}
