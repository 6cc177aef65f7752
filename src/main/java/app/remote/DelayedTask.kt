/*
 * Runs a deferred job chosen by mode, with its inputs packed into the generic target and arg
 * fields. What each field holds depends on the mode. Mode 0 times out an AdvancedRelay.send call,
 * 1 follows up an OPEN_APP request, and 2 times out a command sent through PairingRepository. Mode
 * 3 calls MethodCallHandlerImpl.a. Mode 4 and any other value forward WebViewClient login and
 * HTTP-auth requests over Flutter pigeon channels.
 */
package app.remote

import android.os.SystemClock
import android.webkit.HttpAuthHandler
import android.webkit.WebView
import com.cloudwebrtc.webrtc.MethodCallHandlerImpl
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import de.prilanor.privateapp.RemoteAccessService
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import m4.X_2
import org.webrtc.MediaStreamTrack
import kotlin.jvm.internal.Ref

/** Verzögert ausgeführte Aufgaben; [mode] wählt die jeweilige Aufgabe. */
class DelayedTask : Runnable {
    val mode: Int
    val target: Any?
    val arg1: Any?
    val arg2: Any?
    val arg3: Any?
    val arg4: Any?

    constructor(target: Any?, arg1: Any?, arg2: Any?, arg3: Any?, arg4: String?, mode: Int) {
        this.mode = mode
        this.target = target
        this.arg1 = arg1
        this.arg2 = arg2
        this.arg3 = arg3
        this.arg4 = arg4
    }

    /**
     * ref goes to arg1, timeoutRef to arg2 and listenerRef to arg3, not in parameter order; mode 0
     * in run reads the same slots.
     */
    constructor(done: Ref.BooleanRef, ref: DatabaseReference, listenerRef: Ref.ObjectRef<ValueEventListener?>, timeoutRef: DatabaseReference, result: MethodChannel.Result) {
        mode = 0
        target = done
        arg1 = ref
        arg3 = listenerRef
        arg2 = timeoutRef
        arg4 = result
    }

    /**
     * Same slot layout as the mode 0 constructor, with the controller in arg4.
     */
    constructor(done: Ref.BooleanRef, controller: PairingRepository, ref: DatabaseReference, listenerRef: Ref.ObjectRef<ValueEventListener?>, timeoutRef: DatabaseReference) {
        mode = 2
        target = done
        arg4 = controller
        arg1 = ref
        arg3 = listenerRef
        arg2 = timeoutRef
    }

    override fun run() {
        when (mode) {
            // completeCall does nothing if the reply or a write error already completed the call.
            0 -> AdvancedRelay.completeCall(target as Ref.BooleanRef, arg1 as DatabaseReference, arg3 as Ref.ObjectRef<ValueEventListener?>, arg2 as DatabaseReference, arg4 as MethodChannel.Result, null, "Keine Antwort. Empfänger aktivieren und auf beiden Geräten aktualisieren.")
            1 -> {
                val relay = target as AdvancedRelay
                val owner = arg1 as String
                val packageName = arg2 as String
                val snapshot = arg3 as DataSnapshot
                val token = arg4 as String
                val controller = relay.controller
                // After an unpairing or deactivation, no reply is written.
                if (!controller.isActiveReceiver() || controller.getOwner() != owner) return
                // A package already under rootRef is answered RESUMED without polling.
                if (controller.rootRef.hasChild(packageName)) {
                    AdvancedRelay.publishReply(relay, owner, snapshot, token, mapOf("result" to "RESUMED"))
                    return
                }
                val manager = RemoteAccessService.instance
                // The online state before polling starts is handed to AccessPollTask.
                val initiallyOnline = manager?.isOnline(packageName, "") == true
                // Example: at elapsedRealtime 10 000 the deadline is 17 500, and the first poll
                // runs 700 ms later, at about 10 700.
                val deadline = SystemClock.elapsedRealtime() + 7500
                relay.handler.postDelayed(AccessPollTask(relay, owner, packageName, deadline, initiallyOnline, snapshot, token), 700)
            }
            2 -> {
                val done = target as Ref.BooleanRef
                val controller = arg4 as PairingRepository
                val ref = arg1 as DatabaseReference
                val listenerRef = arg3 as Ref.ObjectRef<ValueEventListener?>
                val timeoutRef = arg2 as DatabaseReference
                // The command was already acknowledged or failed.
                if (done.element) return
                controller.emitCommandError("TIMEOUT")
                PairingRepository.dispatchNextCallback(done, ref, listenerRef, timeoutRef)
            }
            3 -> MethodCallHandlerImpl.a(target as MethodCallHandlerImpl, arg1 as String?, arg2 as String?, arg3 as MediaStreamTrack?, arg4 as String?)
            4 -> {
                val client = target as X_2
                val view = arg1 as WebView
                val realm = arg2 as String
                val account = arg3 as String?
                val args = arg4 as String
                val api = client.a
                val callback = J4.y_2(6)
                val registrar = api.a
                // The message is sent only if the check on registrar.c for this client passes;
                // otherwise the error is reported with code missing-instance-error.
                if (!(registrar.c as m4.c_2).d(client)) {
                    m0.d_2.h("missing-instance-error",
                        "Callback to `WebViewClient.onReceivedLoginRequest` failed because native instance was not in the instance manager.",
                        "")
                } else {
                    val messenger = registrar.b as BinaryMessenger
                    val codec = registrar.b()
                    B1.t_2(messenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedLoginRequest", codec,
                        21).J(listOf(client, view, realm, account, args), m4.G_2(callback, 8))
                }
            }
            else -> {
                // Every mode other than 0 to 4 takes this HTTP-auth path.
                val client = target as X_2
                val webView = arg1 as WebView
                val handler = arg2 as HttpAuthHandler
                val host = arg3 as String
                val realm = arg4 as String
                val api = client.a
                val callback = J4.y_2(6)
                val registrar = api.a
                if (!(registrar.c as m4.c_2).d(client)) {
                    m0.d_2.h("missing-instance-error",
                        "Callback to `WebViewClient.onReceivedHttpAuthRequest` failed because native instance was not in the instance manager.",
                        "")
                } else {
                    val messenger = registrar.b as BinaryMessenger
                    val codec = registrar.b()
                    B1.t_2(messenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpAuthRequest",
                        codec, 21).J(listOf(client, webView, handler, host, realm), m4.G_2(callback, 15))
                }
            }
        }
    }
}
