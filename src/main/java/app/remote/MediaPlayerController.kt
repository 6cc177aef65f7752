/*
 * Bridges a remote client to local media playback. Text commands become music-stream volume
 * changes or transport-control calls on one chosen media session, and the current track, position,
 * artwork and volume are reported as a map. Session access depends on the notification-listener
 * grant for MediaAccessService. refreshSessions subscribes to active-session changes and passes
 * the list to selectActiveSession, which picks one controller and keeps it in activeController.
 * sendCommand refreshes before acting, while getPlayerState only reads the last selection. State
 * changes, settings changes and commands all end in the callback, with events delivered on the
 * main looper's handler.
 */
package app.remote

import android.content.ComponentName
import android.content.Context
import android.database.ContentObserver
import android.graphics.Bitmap
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Base64
import de.prilanor.privateapp.MediaAccessService
import java.io.ByteArrayOutputStream

internal class MediaPlayerController(
    private val context: Context,
    private val callback: () -> Unit,
) {
    private val sessionManager =
        context.getSystemService(MediaSessionManager::class.java)
    private val audioManager =
        context.getSystemService(AudioManager::class.java)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Used both as the entry searched for in the enabled-listener setting and as the component the
     * session manager checks when listing sessions.
     */
    private val listenerComponent =
        ComponentName(
            context,
            MediaAccessService::class.java,
        )
    /**
     * True while sessionsChangedListener is registered; it keeps refreshSessions from adding the
     * listener twice and tells it whether there is anything to remove.
     */
    private var listening = false
    /**
     * Session whose controls and metadata are used. Only selectActiveSession replaces it, and
     * sessionCallback is registered on it while it is set.
     */
    private var activeController: MediaController? =
        null
    /**
     * Package of the last selected session. It is kept when the selection becomes null, so a later
     * pick can prefer the same app.
     */
    private var lastPackage: String? = null
    private var artworkCacheKey = ""
    private var artworkCacheValue = ""
    private val sessionCallback = SessionCallback(this)
    private val sessionsChangedListener =
        SessionsChangedListener(this)
    init {
        // Watches all of Settings.System, including descendant URIs; any change there only fires
        // the callback, so the owner can re-read state.
        context.contentResolver.registerContentObserver(
            Settings.System.CONTENT_URI,
            true,
            object : ContentObserver(handler) {
                override fun onChange(selfChange: Boolean) {
                    callback()
                }
            },
        )
    }

    /**
     * Runs one command and returns a status word instead of throwing. Volume commands go straight
     * to the music stream without needing listener access. Every other command needs access and a
     * selected session that advertises the requested action. value is read only by SET_VOLUME
     * (percent) and SEEK (seconds). A SecurityException becomes NO_PERMISSION and any other
     * exception becomes PLAYER_ERROR.
     */
    @Suppress("CyclomaticComplexMethod")
    fun sendCommand(value: Int, command: String): String {
        return try {
            if (
                command.startsWith("VOLUME") ||
                command == "SET_VOLUME" ||
                command == "MUTE" ||
                command == "UNMUTE"
            ) {
                // With fixed volume no adjustment would take effect, so the caller is told instead
                // of receiving OK.
                if (audioManager.isVolumeFixed) {
                    return "VOLUME_FIXED"
                }
                when (command) {
                    "VOLUME_UP" ->
                        audioManager.adjustStreamVolume(
                            AudioManager.STREAM_MUSIC,
                            AudioManager.ADJUST_RAISE,
                            0,
                        )

                    "VOLUME_DOWN" ->
                        audioManager.adjustStreamVolume(
                            AudioManager.STREAM_MUSIC,
                            AudioManager.ADJUST_LOWER,
                            0,
                        )

                    "SET_VOLUME" -> {
                        // Example: value 50 with a maximum index of 15 gives (750 + 50) / 100 = 8.
                        // The + 50 rounds to nearest, and value 100 lands exactly on 15.
                        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

                        // Percent value mapped to the stream's index range, rounded
                        audioManager.setStreamVolume(
                            AudioManager.STREAM_MUSIC,
                            ((value.coerceAtMost(100) * max + 50) / 100).coerceAtMost(max),
                            0,
                        )
                    }

                    "MUTE" ->
                        audioManager.adjustStreamVolume(
                            AudioManager.STREAM_MUSIC,
                            AudioManager.ADJUST_MUTE,
                            0,
                        )

                    "UNMUTE" ->
                        audioManager.adjustStreamVolume(
                            AudioManager.STREAM_MUSIC,
                            AudioManager.ADJUST_UNMUTE,
                            0,
                        )
                }
            } else {
                if (!hasNotificationAccess()) {
                    return "NO_PERMISSION"
                }
                // Reselects first, so the command reaches what is playing now rather than the
                // session chosen at the last refresh.
                refreshSessions()
                val controller =
                    activeController
                        ?: return "NO_SESSION"
                val controls = controller.transportControls
                if (command == "SEEK") {
                    // Seeking needs a positive track length and an advertised ACTION_SEEK_TO.
                    // Example: value 300 on a 240000 ms track becomes 300000 ms and is capped to
                    // 240000.
                    val duration =
                        controller.metadata?.getLong(MediaMetadata.METADATA_KEY_DURATION) ?: 0L
                    if (duration <= 0 ||
                        ((controller.playbackState?.actions ?: 0L) and PlaybackState.ACTION_SEEK_TO) == 0L
                    ) {
                        return "UNSUPPORTED"
                    }
                    // Value is in seconds, limited to one day and to the track length
                    controls.seekTo(
                        (
                            value.toLong().coerceIn(
                                0L,
                                86400L,
                            ) * 1000
                        ).coerceAtMost(duration),
                    )
                } else {
                    // TOGGLE is resolved against the current state: playing becomes PAUSE, and any
                    // other state becomes PLAY.
                    val action =
                        if (command == "TOGGLE") {
                            if (controller.playbackState?.state == PlaybackState.STATE_PLAYING) "PAUSE" else "PLAY"
                        } else {
                            command
                        }

                    // Unknown command words end here as UNSUPPORTED, before the session is
                    // touched.
                    val actionFlag =
                        when (action) {
                            "PREVIOUS" -> PlaybackState.ACTION_SKIP_TO_PREVIOUS
                            "NEXT" -> PlaybackState.ACTION_SKIP_TO_NEXT
                            "PLAY" -> PlaybackState.ACTION_PLAY
                            "PAUSE" -> PlaybackState.ACTION_PAUSE
                            else -> return "UNSUPPORTED"
                        }
                    // With no playback state the mask is 0, so every action is rejected.
                    if (((controller.playbackState?.actions ?: 0L) and actionFlag) == 0L) {
                        return "UNSUPPORTED"
                    }
                    when (action) {
                        "PLAY" -> controls.play()

                        "PAUSE" ->
                            controls.pause()

                        "NEXT" ->
                            controls.skipToNext()

                        "PREVIOUS" ->
                            controls.skipToPrevious()
                    }
                }
            }
            // Reached only after a command was issued, so the owner can push fresh state right
            // away.
            callback()
            "OK"
        } catch (_: SecurityException) {
            "NO_PERMISSION"
        } catch (_: Exception) {
            "PLAYER_ERROR"
        }
    }

    /**
     * The secure setting holds flattened component names separated by colons. A missing setting
     * counts as no access, and an entry that cannot be parsed never matches.
     */
    fun hasNotificationAccess(): Boolean {
        val enabled =
            Settings.Secure.getString(
                context.contentResolver,
                "enabled_notification_listeners",
            )
        return enabled
            ?.split(':')
            ?.any { entry ->
                ComponentName.unflattenFromString(
                    entry,
                ) == listenerComponent
            } == true
    }

    /**
     * Keeps the sessions listener in step with the access grant and reselects from the current
     * active list. Without access, the listener is dropped and selection runs on an empty list.
     * Because the paused-session exception in selectActiveSession also requires access, this
     * clears activeController.
     */
    fun refreshSessions() {
        // Prüfen, ob Notification-Access (MediaSessionManager) aktiv ist
        if (!hasNotificationAccess()) {
            if (listening) {
                // Removal is wrapped because it may throw once access is gone; the flag is reset
                // either way.
                runCatching {
                    sessionManager.removeOnActiveSessionsChangedListener(
                        sessionsChangedListener
                    )
                }
            }
            listening = false
            selectActiveSession(emptyList())
            return
        }

        try {
            if (!listening) {
                sessionManager.addOnActiveSessionsChangedListener(
                    sessionsChangedListener,
                    listenerComponent,
                    handler,
                )
                listening = true
            }
            // The session manager checks listenerComponent here and throws SecurityException when
            // the grant is missing.
            val sessions = sessionManager.getActiveSessions(listenerComponent)
            selectActiveSession(sessions)
        } catch (_: SecurityException) {
            // Access was lost between the check and these calls, so state is reset as if access
            // were missing, and the next successful refresh registers the listener again.
            listening = false
            selectActiveSession(emptyList())
        }
    }

    /**
     * Starts playback in one app's session without changing which session is selected. The package
     * must pass MusicApps.isValidPackage and be either in MusicApps.names or in the customPlayers
     * set of the music_remote preferences. Any failed check or exception yields false.
     */
    fun playPackage(packageName: String): Boolean {
        return runCatching {
            if (!hasNotificationAccess() || !MusicApps.isValidPackage(packageName)) {
                return@runCatching false
            }
            if (packageName !in MusicApps.names) {
                val prefPlayers =
                    context
                        .getSharedPreferences("music_remote", Context.MODE_PRIVATE)
                        .getStringSet("customPlayers", emptySet())
                        .orEmpty()
                if (packageName !in prefPlayers) {
                    return@runCatching false
                }
            }
            // Takes the first local session of that package; remote-playback sessions are skipped,
            // as in selectActiveSession.
            val controller =
                sessionManager
                    .getActiveSessions(listenerComponent)
                    .firstOrNull {
                        it.packageName == packageName &&
                            it.playbackInfo?.playbackType != MediaController.PlaybackInfo.PLAYBACK_TYPE_REMOTE
                    }
                    ?: return@runCatching false
            // Unlike sendCommand, this plays without checking the session's advertised actions.
            controller.transportControls.play()
            true
        }.getOrDefault(false)
    }

    /**
     * Picks one controller and makes it activeController. Remote-playback sessions are dropped,
     * and a paused current session stays a candidate. The order is: current and playing, any
     * playing, current, a session from lastPackage, then the first candidate only if no package
     * was ever selected. Example: lastPackage is set, nothing plays, and only other apps are
     * listed, so nothing is chosen and activeController becomes null.
     */
    fun selectActiveSession(
        remoteControllers: List<MediaController>,
    ) {
        val controllers =
            remoteControllers.filterNot {
                it.playbackInfo?.playbackType ==
                    MediaController.PlaybackInfo.PLAYBACK_TYPE_REMOTE
            }.toMutableList()
        // A paused current session stays selectable even if it is no longer reported as active
        activeController?.let { current ->
            if (
                hasNotificationAccess() &&
                current.playbackState?.state ==
                PlaybackState.STATE_PAUSED &&
                controllers.none {
                    it.sessionToken == current.sessionToken
                }
            ) {
                controllers.add(current)
            }
        }
        // current marks the already selected session, matched by session token.
        val candidates =
            controllers.map {
                PlayerCandidate(
                    controller = it,
                    packageName = it.packageName,
                    playing =
                        it.playbackState?.state == PlaybackState.STATE_PLAYING,
                    current =
                        it.sessionToken == activeController?.sessionToken,
                )
            }
        val preferredPackage = lastPackage
        val selected =
            candidates.firstOrNull { it.playing && it.current }
                ?: candidates.firstOrNull { it.playing }
                ?: candidates.firstOrNull { it.current }
                ?: candidates.firstOrNull { it.packageName == preferredPackage }
                ?: if (preferredPackage == null) candidates.firstOrNull() else null
        val selectedController = selected?.controller
        // A null selection keeps the remembered package, so the preference survives a period with
        // no sessions.
        lastPackage = selectedController?.packageName ?: lastPackage
        // Callbacks move only when the session actually changes, so reselecting the same session
        // never registers sessionCallback twice.
        if (
            activeController?.sessionToken != selectedController?.sessionToken
        ) {
            activeController?.unregisterCallback(sessionCallback)
            activeController = selectedController
            selectedController?.registerCallback(sessionCallback, handler)
        }
        callback()
    }

    /**
     * Builds a snapshot of the selected session and the music stream without reselecting, so it
     * reflects the last selectActiveSession. A missing session, metadata or state gives empty
     * strings, 0 and false. Titles, artist and album are cut to 256 characters and the app name to
     * 128.
     */
    fun getPlayerState(): Map<String, Any?> {
        val controller = activeController
        val metadata =
            controller?.metadata
        val playback =
            controller?.playbackState
        val duration =
            metadata
                ?.getLong(
                    MediaMetadata.METADATA_KEY_DURATION,
                )?.coerceAtLeast(0L)
                ?: 0L
        // While playing, position is extrapolated at the reported speed. Example: position 30000
        // ms, speed 1.0 and 2000 ms since the update give 32000 ms, capped at the duration when
        // one is known.
        val elapsed =
            if (playback?.state == PlaybackState.STATE_PLAYING && playback.lastPositionUpdateTime > 0) {
                (playback.playbackSpeed *
                    (
                        (
                            SystemClock
                                .elapsedRealtime() - playback.lastPositionUpdateTime
                        ).coerceAtLeast(0L)
                    )).toLong()
            } else {
                0L
            }
        val position =
            ((playback?.position ?: 0L) + elapsed).coerceAtLeast(0L).let {
                if (duration > 0L) {
                    it.coerceAtMost(duration)
                } else {
                    it
                }
            }
        // Clamped to at least 1 so the percentage below never divides by zero. Example: index 8 of
        // 15 reports 800 / 15 = 53.
        val maxVolume =
            audioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                .coerceAtLeast(1)
        // Falls back to the package name when the application info or its label cannot be loaded.
        val appName =
            if (controller != null) {
                runCatching {
                    context.packageManager
                        .getApplicationLabel(
                            context.packageManager.getApplicationInfo(controller.packageName, 0),
                        ).toString()
                }.getOrDefault(controller.packageName).orEmpty()
            } else {
                ""
            }
        // canSeek applies the same duration and ACTION_SEEK_TO test as the SEEK branch of
        // sendCommand.
        return mapOf(
            "title" to metadata?.getString(MediaMetadata.METADATA_KEY_TITLE).orEmpty().take(256),
            "artist" to metadata?.getString(MediaMetadata.METADATA_KEY_ARTIST).orEmpty().take(256),
            "artwork" to artworkBase64(metadata, controller?.packageName.orEmpty()),
            "album" to metadata?.getString(MediaMetadata.METADATA_KEY_ALBUM).orEmpty().take(256),
            "mediaApp" to appName.take(128),
            "hasSession" to (controller != null),
            "mediaAccess" to hasNotificationAccess(),
            "playing" to (playback?.state == PlaybackState.STATE_PLAYING),
            "position" to position,
            "canSeek" to
                (
                    duration > 0 &&
                        ((playback?.actions ?: 0L) and PlaybackState.ACTION_SEEK_TO) != 0L
                ),
            "duration" to duration,
            "volume" to (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100) / maxVolume,
            "muted" to audioManager.isStreamMute(AudioManager.STREAM_MUSIC),
        )
    }

    // Returns the artwork as Base64 JPEG, reusing the last result while the track stays the same
    private fun artworkBase64(metadata: MediaMetadata?, packageName: String): String {
        // Uses the first bitmap present among art, album art and display icon; a read that throws
        // counts as absent.
        val bitmap =
            listOf(
                MediaMetadata.METADATA_KEY_ART,
                MediaMetadata.METADATA_KEY_ALBUM_ART,
                MediaMetadata.METADATA_KEY_DISPLAY_ICON,
            ).firstNotNullOfOrNull { key ->
                metadata?.let { data -> runCatching { data.getBitmap(key) }.getOrNull() }
            }
        // Including generationId means a new bitmap for the same track is still re-encoded.
        val cacheKey =
            "$packageName|${metadata?.getString(MediaMetadata.METADATA_KEY_TITLE)}|" +
                "${metadata?.getString(MediaMetadata.METADATA_KEY_ALBUM)}|${bitmap?.generationId}"
        if (cacheKey == artworkCacheKey) {
            return artworkCacheValue
        }
        // The key is stored before encoding, so a failed or oversized encode is cached as an empty
        // result and not retried until the key changes.
        artworkCacheKey = cacheKey
        artworkCacheValue =
            if (bitmap != null && !bitmap.isRecycled) {
                runCatching {
                    // Scale down so that the longer edge is at most 320 px
                    val scale = minOf(1.0, 320.0 / maxOf(bitmap.width, bitmap.height))
                    // Example: a 1000 x 500 image gets scale 0.32 and becomes 320 x 160, while
                    // images already within 320 px keep scale 1.0.
                    val scaled =
                        Bitmap.createScaledBitmap(
                            bitmap,
                            (bitmap.width * scale).toInt().coerceAtLeast(1),
                            (bitmap.height * scale).toInt().coerceAtLeast(1),
                            true,
                        )
                    try {
                        var bytes = ByteArray(0)
                        // Lower the JPEG quality until the image fits into 24 KiB
                        for (quality in listOf(80, 65, 45, 25)) {
                            val stream = ByteArrayOutputStream()
                            scaled.compress(Bitmap.CompressFormat.JPEG, quality, stream)
                            bytes = stream.toByteArray()
                            // Stops at the first quality that fits. If even quality 25 is too
                            // large, the check below turns the last attempt into an empty string.
                            if (bytes.size <= 24576) {
                                break
                            }
                        }
                        if (bytes.size <= 24576) {
                            Base64.encodeToString(bytes, Base64.NO_WRAP)
                        } else {
                            ""
                        }
                    } finally {
                        // Only a separately created copy is recycled; the source bitmap belongs to
                        // the session metadata.
                        if (scaled !== bitmap) {
                            scaled.recycle()
                        }
                    }
                }.getOrDefault("")
            } else {
                ""
            }
        return artworkCacheValue
    }

}
