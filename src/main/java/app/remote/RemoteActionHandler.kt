/*
 * A function object whose selector picks one of three reply handlers. The first reacts to an
 * open-player reply by starting playback and posting a delayed DeferredAction. The second checks a
 * pairing-code snapshot before claiming the code as receiver. The third records a remote device id
 * in a set, with a running count capped by eviction. Each secondary constructor places its
 * arguments in the slots its branch casts back from.
 */
package app.remote

import android.content.ComponentName
import android.content.Intent
import android.view.KeyEvent
import android.os.SystemClock
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import io.flutter.plugin.common.MethodChannel

// first selects which action invoke() performs
class RemoteActionHandler private constructor(
    val second: Any,
    val first: Int,
    val third: Any,
    val fourth: String,
    val fifth: Any,
) : (Any?) -> Any? {
    constructor(
        callback: (Map<String, Any?>) -> Unit,
        relay: RemoteCommandHandler,
        packageName: String,
        requestId: String,
    ) : this(relay, 0, callback, packageName, requestId)
    constructor(
        controller: PrilaNorBridge,
        result: MethodChannel.Result,
        ref: DatabaseReference,
        code: String,
    ) : this(result, 1, controller, code, ref)
    constructor(
        storage: e3.h,
        remoteDeviceId: String,
        expectedName: String,
        settings: W.e_2<Set<String>>,
    ) : this(settings, 2, storage, remoteDeviceId, expectedName)
    override fun invoke(p0: Any?): Any? {
        when (first) {
            0 -> {
                val result = this.third as (Map<String, Any?>) -> Unit
                val controller = this.second as RemoteCommandHandler
                val bridge = controller.settings
                val packageName = this.fourth
                val requestId = this.fifth as String
                val snapshot = p0 as Map<String, Any?>
                // A reply whose result is anything other than OPENED, including a missing key, is
                // passed to the callback unchanged.
                val category2 = snapshot["result"]
                if (category2 == "OPENED") {
                    val mediaSource = bridge.mediaSource
                    // Media keys are only a fallback, tried when playPackage returns false, the
                    // package passes isPlayerPackage, it is registered, and canSendMediaKeys is
                    // true.
                    if (!mediaSource.playPackage(packageName)) {
                        val context = mediaSource.context
                        if (PlayerRegistry.isPlayerPackage(packageName)) {
                            // players outside the known list must be registered as custom players
                            val registered = PlayerRegistry.knownPlayers.containsKey(packageName) ||
                                context.getSharedPreferences("music_remote", 0)
                                    .getStringSet("customPlayers", emptySet()).orEmpty().contains(packageName)
                            if (registered && mediaSource.canSendMediaKeys()) {
                                val intent = Intent("android.intent.action.MEDIA_BUTTON").setPackage(packageName)
                                // Only the first exported MEDIA_BUTTON receiver of that package is
                                // targeted; when there is none, no key is sent.
                                val info = context.packageManager.queryBroadcastReceivers(intent, 0)
                                    .firstOrNull { it.activityInfo.exported }
                                if (info != null) {
                                    val name = ComponentName(packageName, info.activityInfo.name)
                                    // send the play key as a down and an up event
                                    for (action in listOf(0, 1)) {
                                        // Each broadcast is wrapped on its own, so a failed down
                                        // event still lets the up event for keycode 126 go out,
                                        // and no exception leaves invoke.
                                        runCatching {
                                            context.sendBroadcast(
                                                Intent("android.intent.action.MEDIA_BUTTON")
                                                    .setComponent(name)
                                                    .putExtra("android.intent.extra.KEY_EVENT", KeyEvent(action, 126))
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The follow-up is posted whether or not playback started, and result is
                    // handed to it instead of being called here. For example, a current time of
                    // 10000 gives a run at 10500 and a deadline of 15500.
                    val deadline = SystemClock.elapsedRealtime() + 5500L
                    val handler = controller.mainHandler
                    val retryTask = DeferredAction(controller, requestId, packageName, result, deadline, 0)
                    handler.postDelayed(retryTask, 500L)
                } else {
                    result.invoke(snapshot)
                }
                return Unit
            }
            1 -> {
                val controller = this.third as PrilaNorBridge
                val ref = this.fifth as DatabaseReference
                val code = this.fourth
                val result = this.second as MethodChannel.Result
                val snapshot = p0 as DataSnapshot
                val owner = snapshot.child("owner").getValue(String::class.java) ?: ""
                // The code is refused when it has no owner, belongs to this uid, has expiresAt
                // missing or not after serverTime, or already has a receiver. For example,
                // expiresAt 1000 with serverTime 1000 counts as expired.
                if (owner.isEmpty() || owner == controller.uid || (snapshot.child("expiresAt").getValue(Long::class.java) ?: 0L) <= controller.serverTime || snapshot.child("receiver").exists()) {
                    result.error("remote_error", "Der Code ist ungültig, abgelaufen oder bereits verwendet.", null)
                } else {
                    // Claims the code by writing this uid as receiver, passing along with the
                    // write a LinkRequestHandler built from the controller, result, owner and
                    // code.
                    ref.child("receiver").setValue(controller.uid, LinkRequestHandler(controller, result, owner, code))
                }
                return Unit
            }
            else -> {
                val controller = this.third as e3.h
                val remoteDeviceId = this.fourth
                val expectedName = this.fifth as String
                val settings = this.second as W.e_2<Set<String>>
                val snapshot = p0 as W.b_2
                // The lookup of e3.h.d, with an empty-string default, is compared with
                // remoteDeviceId; a repeat of that same id never changes the count.
                val lastId = k2.f.l(snapshot, e3.h.d, "") as String
                if (lastId == remoteDeviceId) {
                    val existing = controller.c(snapshot, remoteDeviceId)
                    // On a repeat, controller.d runs and the id is added again to the settings set
                    // under the controller lock, but only when controller.c returns an entry whose
                    // a differs from expectedName.
                    if (existing != null && existing.a != expectedName) {
                        synchronized(controller) {
                            controller.d(snapshot, remoteDeviceId)
                            val set = HashSet(k2.f.l(snapshot, settings, HashSet<String>()) as Collection<String>)
                            set.add(remoteDeviceId)
                            snapshot.e(settings, set)
                        }
                    }
                    return null
                }
                val s = k2.f.l(snapshot, e3.h.c, 0L) as Long
                var count = s
                // Eviction runs only when this id would be the thirtieth, that is when the count
                // is 29, so after the later increment the count stays at 29.
                if (count + 1 == 30L) {
                    synchronized(controller) {
                        val t = k2.f.l(snapshot, e3.h.c, 0L) as Long
                        var keyName = ""
                        var set: Set<String> = HashSet()
                        var devideId: String? = null
                        for ((key, value) in snapshot.a()) {
                            if (value !is Set<*>) {
                                continue
                            }
                            val serialized = value as Set<String>
                            for (deviceId in serialized) {
                                // Across all set-valued entries, the id that sorts first by
                                // String.compareTo is chosen along with its key name and set. For
                                // example, with b7 and a3 in different sets, a3 wins.
                                if (devideId == null || devideId.compareTo(deviceId) > 0) {
                                    keyName = (key as W.e_2<*>).a
                                    devideId = deviceId
                                    set = serialized
                                }
                            }
                        }
                        val updated = HashSet(set)
                        updated.remove(devideId)
                        snapshot.e(a.a_2.H(keyName), updated)
                        // The count is taken from t, re-read under the lock, and drops by one for
                        // the removed id, so 29 becomes 28 here and 29 again below.
                        count = t - 1
                        snapshot.d(e3.h.c, count)
                    }
                }
                // A new HashSet gets remoteDeviceId and is written under settings. The count then
                // rises by one, and e3.h.d is set to this id, so an immediate repeat takes the
                // early branch.
                val set = HashSet(k2.f.l(snapshot, settings, HashSet<String>()) as Collection<String>)
                set.add(remoteDeviceId)
                snapshot.e(settings, set)
                snapshot.d(e3.h.c, count + 1)
                snapshot.d(e3.h.d, remoteDeviceId)
                return null
            }
        }
    }
}
