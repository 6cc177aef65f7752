/*
 * Coordinates a talk session between controller and receiver through the database node
 * talk/<sender>, together with the audio focus ducking and short sounds played around it.
 * Method-channel calls enter through handleTalkCall. On a controller, requests and signals are
 * written to the database and a SessionListener watches the node. A receiver with an active local
 * talk instead handles writes and stops in memory through handleReceiverCall and startReceiving.
 * device, talkActive and talkState are shared by all these paths and are pushed to the Flutter
 * side by sendTalkState after each change, while focusRequest holds the focus that releaseFocus
 * gives back.
 */
package app.remote

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import app.audio.AudioPlayer
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ServerValue
import io.flutter.plugin.common.MethodChannel
import java.util.regex.Pattern

class TalkController(
    context: Context,
    private val root: DatabaseReference,
    private val state: PrilaNorBridge
) {
    private val player = AudioPlayer(context)
    private val handler = Handler(Looper.getMainLooper())
    private val audioManager = context.getSystemService(AudioManager::class.java)
    private var sessionRef: DatabaseReference? = null
    private var sessionListener: SessionListener? = null
    private var focusRequest: AudioFocusRequest? = null
    private var device = ""
    private var talkActive = false
    private var talkState: Map<String, Any?> = emptyMap()
    /**
     * Elapsed-realtime stamp of the latest setDucking(true) call, refreshed even while focus is
     * already held.
     */
    private var duckStartedAt = 0L

    /**
     * Posted 500 ms after focus is granted; it releases focus only if more than 1.5 s have passed
     * since duckStartedAt, so a run soon after a ducking call keeps focus and checks again 500 ms
     * later.
     */
    private val releaseDuckTask: Runnable = Runnable { if (SystemClock.elapsedRealtime() - duckStartedAt > 1_500L) releaseFocus() else handler.postDelayed(releaseDuckTask, 500L) }

    fun blockTalk() {
        releaseFocus()
        state.eventSink?.success(mapOf("talkBlocked" to true))
    }

    /**
     * With resetState true, an active local talk is left as it is. Otherwise the database listener
     * is detached, every session field is cleared, focus is released and the empty state is
     * published.
     */
    fun reset(resetState: Boolean) {
        if (resetState && talkActive) return
        sessionListener?.let { sessionRef?.removeEventListener(it) }
        sessionListener = null
        sessionRef = null
        talkActive = false; device = ""; talkState = emptyMap()
        releaseFocus()
        sendTalkState()
    }

    /**
     * Stops any talk sound and cancels the pending duck check first; when no request is held,
     * nothing else happens.
     */
    fun releaseFocus() {
        player.stop(false)
        handler.removeCallbacks(releaseDuckTask)
        focusRequest?.let {
            audioManager.abandonAudioFocusRequest(it)
            Log.i("PrilaNorTalk", "duck=false")
        }
        focusRequest = null
    }

    fun sendTalkState() {
        // Nothing is sent while no event sink is attached.
        state.eventSink?.success(mapOf(
            "talk" to talkState,
            "talkDevice" to device,
            "talkLocal" to talkActive,
            "talkServerNow" to state.serverTime
        ))
    }

    fun connectSession(sender: String) {
        // Returns early during a connected local receiver talk, or when this sender is already
        // being watched; otherwise reset(false) drops the old listener before a new one is
        // attached to talk/<sender>.
        if ((talkActive && state.remote.localConnected) || (device == sender && sessionListener != null)) return
        reset(false)
        device = sender
        sessionRef = root.child("talk/$sender")
        val listener = SessionListener(this, 1)
        sessionRef!!.addValueEventListener(listener)
        sessionListener = listener
    }

    fun startReceiving(sender: String, session: Map<String, Any?>) {
        // An empty session is ignored unless a local talk is already running; from here on
        // talkState is fed in memory, so the database listener is detached.
        if (session.isEmpty() && !talkActive) return
        val previous = sessionListener
        if (previous != null) sessionRef?.removeEventListener(previous)
        sessionListener = null
        sessionRef = null
        talkActive = true
        device = sender
        // Only the device is updated when the session map is unchanged; a different session id
        // first drops the focus held for the old one.
        if (talkState == session) return
        if (talkState["session"] != session["session"]) releaseFocus()
        talkState = session
        sendTalkState()
    }

    /**
     * Deactivation needs no preconditions. Activation throws IllegalStateException unless this is
     * a connected streaming receiver, talk is allowed, and session and owner match talkState.
     */
    fun setDucking(session: String, active: Boolean) {
        if (!active) {
            releaseFocus()
            return
        }
        check(state.isStreamingReceiver && state.remote.isConnected && talkState["session"] == session && talkState["owner"] == state.owner && state.prefs.getBoolean("talkAllowed", true))
        duckStartedAt = SystemClock.elapsedRealtime()
        if (focusRequest != null) return
        // Transient may-duck focus lets other playback carry on at lower volume instead of
        // stopping.
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setOnAudioFocusChangeListener(TalkFocusListener(this), handler)
            .build()
        // If focus is denied, the check throws with a message and focusRequest stays null.
        check(audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) { "Audioausgabe momentan belegt." }
        focusRequest = request
        handler.postDelayed(releaseDuckTask, 500L)
        Log.i("PrilaNorTalk", "duck=true")
    }

    fun handleTalkCall(method: String, arguments: Map<String, Any?>, result: MethodChannel.Result) {
        // Without an "id" argument the own uid is used as sender.
        val sender = arguments["id"]?.toString() ?: state.uid
        when (method) {
            "talkSoundStop" -> { player.stop(false); result.success(null); return }
            "talkSound" -> {
                // Ducking comes first, so a failed precondition throws before any player is
                // created.
                setDucking(arguments["session"]?.toString().orEmpty(), true)
                val sound = arguments["sound"]?.toString().orEmpty()
                val callback = ResultCallback(result, 2)
                // Only names in TALK_SOUNDS pass; the name selects the asset
                // announcement/<sound>.wav.
                require(sound in TALK_SOUNDS)
                player.stop(false)
                val mediaPlayer = MediaPlayer()
                player.mediaPlayer = mediaPlayer
                player.callback = callback
                try {
                    mediaPlayer.setAudioAttributes(AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                    (player.context as Context).assets.openFd("announcement/$sound.wav").use {
                        mediaPlayer.setDataSource(it.fileDescriptor, it.startOffset, it.length)
                    }
                    mediaPlayer.setVolume(0.65f, 0.65f)
                    mediaPlayer.setOnCompletionListener(PlaybackCompletionListener(player, mediaPlayer))
                    mediaPlayer.setOnErrorListener(PlaybackErrorListener(player, mediaPlayer))
                    mediaPlayer.setOnPreparedListener(PlaybackPreparedListener(player, mediaPlayer, sound))
                    // prepareAsync returns at once. This branch does not answer result; it is
                    // handed to the player as a ResultCallback.
                    mediaPlayer.prepareAsync()
                } catch (e: Exception) {
                    // Setup failures stop the player instead of propagating.
                    player.stop(false)
                }
                return
            }
            "talkDuck" -> {
                setDucking(arguments["session"]?.toString().orEmpty(), arguments["active"] == true)
                result.success(null)
                return
            }
        }
        // An active local receiver handles writes and stops in memory; talkRequest still falls
        // through to the controller path below.
        if (talkActive && state.role == "receiver" && (method == "talkWrite" || method == "talkStop")) {
            handleReceiverCall(method, arguments, ResultCallback(result, 3))
            return
        }
        when (method) {
            "talkStop" -> root.child("talk/$sender").runTransaction(TalkTransactionHandler(1, arguments, result), false)
            "talkRequest" -> {
                // Only a connected pro controller may open a session. The id must be 16 to 64
                // letters, digits or hyphens: a 36-character UUID passes, "abc" throws.
                check(state.role == "controller" && state.isPro && state.remote.isConnected)
                val reason = arguments["session"]?.toString().orEmpty()
                require(SESSION_ID.matcher(reason).matches())
                // The listener is attached before the write, so the session node written next is
                // observed.
                connectSession(sender)
                root.child("talk/$sender").setValue(mapOf("owner" to state.uid, "session" to reason, "createdAt" to ServerValue.TIMESTAMP), ResultCompletionListener(result, 2))
            }
            "talkWrite" -> {
                val signal = arguments["key"]?.toString().orEmpty()
                require(signal in TALK_SIGNALS)
                // Signals are only written for the watched sender and current session, capped at
                // 20000 characters, under talk/<sender>/<signal>.
                check(sender == device && arguments["session"] == talkState["session"])
                val value = arguments["value"]?.toString().orEmpty()
                require(value.length <= 20_000)
                root.child("talk/$sender/$signal").setValue(value, ResultCompletionListener(result, 3))
            }
            else -> result.notImplemented()
        }
    }

    /**
     * After the branch, callback always receives the current talkState, also for unknown methods;
     * failed checks throw before it.
     */
    fun handleReceiverCall(method: String, arguments: Map<String, Any?>, callback: (Map<String, Any?>) -> Unit) {
        when (method) {
            "talkRequest" -> {
                check(state.isStreamingReceiver && state.remote.isConnected && state.prefs.getBoolean("talkAllowed", true))
                val reason = arguments["session"]?.toString().orEmpty()
                require(SESSION_ID.matcher(reason).matches())
                // Makes this device the local receiver, with the owner and server time filled in
                // here.
                startReceiving(state.uid, mapOf("owner" to state.owner, "session" to reason, "createdAt" to state.serverTime))
            }
            "talkWrite" -> {
                check(talkActive && arguments["session"] == talkState["session"])
                val signal = arguments["key"]?.toString().orEmpty()
                require(signal in TALK_SIGNALS)
                val value = arguments["value"]?.toString().orEmpty()
                require(value.length <= 20_000)
                // A fresh map replaces talkState rather than being changed in place, so maps
                // already published or passed to callback stay as they were.
                talkState = if (talkState.isEmpty()) mapOf(signal to value) else LinkedHashMap(talkState).also { it[signal] = value }
                sendTalkState()
            }
            "talkStop" -> if (talkActive && arguments["session"] == talkState["session"]) {
                talkState = emptyMap()
                releaseFocus()
                sendTalkState()
            }
        }
        callback(talkState)
    }

    private companion object {
        val SESSION_ID = Pattern.compile("[a-zA-Z0-9-]{16,64}")
        val TALK_SIGNALS = setOf("offer", "answer", "controllerIce", "receiverIce")
        val TALK_SOUNDS = setOf("ding", "glass", "gong", "applause")
    }
}
