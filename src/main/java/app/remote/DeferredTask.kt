/*
 * A Runnable that carries five untyped slots. By the selector it either finishes or times out a
 * pending database command, calls MethodCallHandlerImpl.a, or passes WebView login or HTTP-auth
 * arguments to calls keyed by pigeon channel names. The two secondary constructors build only the
 * command cases. They put each argument in the slot run() later casts it back from. The other
 * cases need the primary constructor with the matching slot layout, or the casts throw
 * ClassCastException.
 */
package app.remote

import android.webkit.HttpAuthHandler
import android.webkit.WebView
import com.cloudwebrtc.webrtc.MethodCallHandlerImpl
import com.google.firebase.database.DatabaseReference
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref
import org.webrtc.MediaStreamTrack

// first selects which deferred action run() performs
class DeferredTask(
    val fourth: Any,
    val fifth: Any,
    val seventh: Any,
    val eighth: Any?,
    val sixth: Any,
    val first: Int,
) : Runnable {

    /**
     * Selector 0 puts done in fourth, commandRef in fifth, responseRef in seventh, listenerRef in
     * eighth and result in sixth, matching the cast order in run().
     */
    constructor(
        done: Ref.BooleanRef,
        commandRef: DatabaseReference,
        listenerRef: Ref.ObjectRef<*>,
        responseRef: DatabaseReference,
        result: MethodChannel.Result,
    ) : this(done, commandRef, responseRef, listenerRef, result, 0)

    /**
     * Selector 1 uses the same slots as selector 0, except that sixth holds the bridge instead of
     * the method-channel result.
     */
    constructor(
        done: Ref.BooleanRef,
        controller: PrilaNorBridge,
        commandRef: DatabaseReference,
        listenerRef: Ref.ObjectRef<*>,
        responseRef: DatabaseReference,
    ) : this(done, commandRef, responseRef, listenerRef, controller, 1)
    override fun run() {
        when (first) {
            // Completes the request with a null payload and the German no-answer message, which
            // asks to enable the receiver and refresh both devices.
            0 -> RemoteCommandHandler.completeAdvancedRequest(this.fourth as Ref.BooleanRef, this.fifth as DatabaseReference, this.eighth as Ref.ObjectRef<*>, this.seventh as DatabaseReference, this.sixth as MethodChannel.Result, null, "Keine Antwort. Empfänger aktivieren und auf beiden Geräten aktualisieren.")
            1 -> {
                val done = this.fourth as Ref.BooleanRef
                val controller = this.sixth as PrilaNorBridge
                val commandRef = this.fifth as DatabaseReference
                val listenerRef = this.eighth as Ref.ObjectRef<*>
                val responseRef = this.seventh as DatabaseReference
                // Only a command whose done flag is still false gets the TIMEOUT error and has its
                // listener detached, so once done is set this task does nothing.
                if (!done.element) {
                    controller.reportCommandError("TIMEOUT")
                    PrilaNorBridge.detachListener(done, commandRef, listenerRef, responseRef)
                }
            }
            2 -> MethodCallHandlerImpl.a(this.fourth as MethodCallHandlerImpl, this.fifth as String, this.seventh as String, this.eighth as MediaStreamTrack?, this.sixth as String)
            3 -> {
                val client = this.fourth as m4.X_2
                val view = this.fifth as WebView
                val realm = this.seventh as String
                val account = this.eighth as String?
                val args = this.sixth as String
                val api = client.a
                val callback = J4.y_2(7)
                val registrar = api.a
                // The login-request call runs only when registrar.c.d(client) is true, and
                // receives client, view, realm, a possibly null account, and args in that order.
                if ((registrar.c as m4.c_2).d(client)) {
                    B1.t_2(registrar.b as BinaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedLoginRequest", registrar.b(), 22).K(listOf(client, view, realm, account, args), m4.G_2(callback, 8))
                } else {
                    l4.m_2.i("missing-instance-error", "Callback to `WebViewClient.onReceivedLoginRequest` failed because native instance was not in the instance manager.", "")
                }
            }
            else -> {
                // Every value of first other than 0 to 3 lands here and is handled as an HTTP-auth
                // request, with eighth cast to a non-null host.
                val client = this.fourth as m4.X_2
                val view = this.fifth as WebView
                val handler = this.seventh as HttpAuthHandler
                val host = this.eighth as String
                val realm = this.sixth as String
                val api = client.a
                val callback = J4.y_2(7)
                val registrar = api.a
                // Uses the same gate as the login branch and passes client, view, handler, host
                // and realm.
                if ((registrar.c as m4.c_2).d(client)) {
                    B1.t_2(registrar.b as BinaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpAuthRequest", registrar.b(), 22).K(listOf(client, view, handler, host, realm), m4.G_2(callback, 15))
                } else {
                    l4.m_2.i("missing-instance-error", "Callback to `WebViewClient.onReceivedHttpAuthRequest` failed because native instance was not in the instance manager.", "")
                }
            }
        }
    }
}
