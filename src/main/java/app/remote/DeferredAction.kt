/*
 * Runnable that the main handler reruns until a condition holds or an elapsed-realtime deadline
 * passes; operation picks the job. With a non-zero operation it polls every 200 ms until internet,
 * auth and pairing are ready, then forwards the call to handleMethodCall, and at the deadline it
 * answers with an error. With operation zero, call is a package name and method the expected
 * owner. Every 500 ms it asks the media session to play that package, replying RESUMED once a
 * local session of it is playing and OPENED at the deadline.
 */
package app.remote

import android.media.session.MediaController
import android.media.session.PlaybackState
import android.os.SystemClock
import app.audio.ReplyUtil
import io.flutter.plugin.common.MethodChannel

class DeferredAction(
    private val target: Any,
    private val method: String,
    private val call: Any,
    private val result: Any,
    private val deadline: Long,
    private val operation: Int
) : Runnable {
    override fun run() {
        if (operation != 0) {
            val bridge = target as PrilaNorBridge
            if (bridge.internetReady && bridge.authReady && bridge.pairingReady) {
                try {
                    @Suppress("UNCHECKED_CAST")
                    bridge.handleMethodCall(method, call as Map<String, Any?>, result as MethodChannel.Result)
                } catch (e: Exception) {
                    (result as MethodChannel.Result).error("remote_error", e.message ?: "Verbindung fehlgeschlagen.", null)
                }
            } else if (SystemClock.elapsedRealtime() < deadline) bridge.mainHandler.postDelayed(this, 200L)
            else (result as MethodChannel.Result).error("remote_error", "F\u00fcr Kopplungs\u00e4nderungen kurz mit dem Internet verbinden.", null)
            return
        }
        @Suppress("UNCHECKED_CAST")
        val reply = result as (Any?) -> Unit
        val session = call as String
        val handler = target as RemoteCommandHandler
        val bridge = handler.settings
        // No reply is sent when this device stopped being the streaming receiver or the owner
        // changed.
        if (!bridge.isStreamingReceiver || bridge.owner != method) return
        val hasMedia = try {
            bridge.mediaSession.sessionManager.getActiveSessions(bridge.mediaSession.listenerComponent).any { it.packageName == session && it.playbackInfo?.playbackType != MediaController.PlaybackInfo.PLAYBACK_TYPE_REMOTE && it.playbackState?.state == PlaybackState.STATE_PLAYING }
        } catch (e: Throwable) {
            false
        }
        when {
            hasMedia -> ReplyUtil.reply("result", "RESUMED", reply)
            SystemClock.elapsedRealtime() >= deadline -> ReplyUtil.reply("result", "OPENED", reply)
            else -> {
                bridge.mediaSession.playPackage(session)
                handler.mainHandler.postDelayed(this, 500L)
            }
        }
    }
}
