/*
 * Runs one of many unrelated jobs from a single Runnable, chosen by the integer `kind` given at
 * construction, with `target` cast inside `run` to whatever type that kind expects. A target that
 * does not match its kind fails with a ClassCastException only when `run` executes. Several
 * branches reschedule themselves by posting `this` again: the auto-scroll frame, the LAN peer
 * loop, the keep-alive refresh and the talk watchdog. Those chains stop as soon as their branch
 * skips the repost. Kinds 16 and 28 hand off to private helpers, and `checkInvalidation` calls
 * `collectInvalidatedTableIds` to read the modification log.
 */
package app.tasks

import B1.O_2
import B1.S_2

import app.remote.LanPeerManager
import app.remote.PendingAction
import app.remote.PollCallback
import app.remote.RemoteSession
import app.remote.ServiceDiscoveryListener
import app.remote.ServiceRegistrationListener
import app.remote.SessionWatcher

import Y.K_2

import android.app.Activity
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.net.LinkAddress
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.D_2
import androidx.work.Worker
import androidx.work.impl.workers.ConstraintTrackingWorker

import com.google.android.gms.common.api.internal.E
import com.google.android.gms.common.api.internal.N_2
import com.google.android.gms.internal.ads.zzbgr
import com.google.android.gms.internal.ads.zzblj
import com.google.android.gms.internal.play_billing.zzie
import com.google.firebase.auth.FirebaseAuth

import java.io.DataInputStream
import java.io.IOException
import java.net.Inet4Address
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.util.Collections
import java.util.Locale

import k.B_2

/**
 * Both fields are fixed at construction, and `run` reads `kind` afresh on every execution, so a
 * reposted instance always repeats the same branch on the same target.
 */
class TaskRunner(@JvmField val target: Any, @JvmField val kind: Int) : Runnable {

    /**
     * The Int argument is ignored and the kind is always 5, so this instance always takes the
     * branch that reads `a` from the `U3.h`.
     */
    constructor(owner: U3.h, unusedKind: Int) : this(owner as Any, 5)

    /**
     * `source` and `callback` are discarded; only the action is kept, with kind 9, so running this
     * instance just calls `execute()` on it.
     */
    constructor(action: PendingAction, source: H2.d_2, callback: H2.c_2) : this(action, 9)

    /**
     * Three early exits end with `K0.j_2()` passed to `worker.v.h`: an empty delegate class name,
     * a factory that returns null, or no stored work spec for this worker's id. Unmet constraints
     * end with `K0.k_2()`, the outcome logged as "Requesting retry".
     */
    private fun runConstraintTracking() {
        val worker = target as ConstraintTrackingWorker
        val className = worker.inputData.b("androidx.work.impl.workers.ConstraintTrackingWorker.ARGUMENT_CLASS_NAME")
        if (TextUtils.isEmpty(className)) {
            K0.n_2.f().e(ConstraintTrackingWorker.x, "No worker to delegate to.")
            worker.v.h(K0.j_2())
            return
        }
        // The delegate is created through the worker's factory from the class name stored in the
        // input data, and is stored in `w` before the null check so later steps can use it.
        worker.w = worker.workerFactory.a(worker.applicationContext, className, worker.f)
        if (worker.w == null) {
            K0.n_2.f().d(ConstraintTrackingWorker.x, "No worker to delegate to.")
            worker.v.h(K0.j_2())
            return
        }
        // The work spec is looked up by the worker id rendered as a string; the tracker below
        // needs it to evaluate constraints.
        val workSpec = L0.k_2.w0(worker.applicationContext).e.n().h(worker.id.toString())
        if (workSpec == null) {
            worker.v.h(K0.j_2())
            return
        }
        // The tracker receives this worker as its third argument, is given exactly one spec, and
        // is then asked about that same id string. If the spec list were not set first, the query
        // would have nothing to check.
        val tracker = P0.c_2(worker.applicationContext, worker.taskExecutor, worker)
        tracker.b(Collections.singletonList(workSpec))
        if (tracker.a(worker.id.toString())) {
            K0.n_2.f().d(ConstraintTrackingWorker.x, l4.m_2.n("Constraints met for delegate ", className))
            try {
                val future = worker.w.startWork()
                // The delegate's future is handed to a `FutureTaskRunner` of kind 21 that runs on
                // the background executor once the future completes; this method returns at once
                // without waiting.
                future.addListener(FutureTaskRunner(worker, future, 21, false), worker.backgroundExecutor)
                return
            } catch (e: Throwable) {
                val tag = ConstraintTrackingWorker.x
                K0.n_2.f().d(tag, l4.m_2.o("Delegated worker ", className, " threw exception in startWork."), e)
                // The flag `u` is read while holding `t`. When it is set, the log reports unmet
                // constraints and the retry outcome `k_2` is used; otherwise the exception ends
                // with `j_2`.
                synchronized(worker.t) {
                    if (worker.u) {
                        K0.n_2.f().d(tag, "Constraints were unmet, Retrying.")
                        worker.v.h(K0.k_2())
                    } else {
                        worker.v.h(K0.j_2())
                    }
                }
                return
            }
        }
        K0.n_2.f().d(ConstraintTrackingWorker.x, l4.m_2.o("Constraints not met for delegate ", className, ". Requesting retry."))
        worker.v.h(K0.k_2())
    }

    /**
     * Holds the read lock for the whole check. It returns early when `tracker.a()` is false, when
     * no refresh is pending, or when the database is inside a transaction. IllegalStateException
     * and SQLiteException are logged and swallowed, which leaves the result null.
     */
    private fun checkInvalidation() {
        val tracker = target as n0.d_2
        val lock = tracker.c.h.readLock()
        var invalidatedTableIds: Set<Int>? = null
        try {
            lock.lock()
            if (!tracker.a()) {
                return
            }
            // compareAndSet consumes the pending flag atomically, so of two concurrent runs only
            // one proceeds. The other sees false and returns without querying.
            if (!tracker.d.compareAndSet(true, false)) {
                return
            }
            if ((tracker.c.c.b().b as SQLiteDatabase).inTransaction()) {
                return
            }
            val database = tracker.c
            // When `database.f` is set, the query is bracketed by `a()`, then `k()` on success,
            // with `g()` in a finally block. `g()` therefore runs even if the query throws.
            if (database.f) {
                val sqliteDatabase = database.c.b()
                sqliteDatabase.a()
                try {
                    invalidatedTableIds = collectInvalidatedTableIds()
                    sqliteDatabase.k()
                } finally {
                    sqliteDatabase.g()
                }
            } else {
                invalidatedTableIds = collectInvalidatedTableIds()
            }
        } catch (e: IllegalStateException) {
            Log.e("ROOM", "Cannot run invalidation tracker. Is the db closed?", e)
        } catch (e: SQLiteException) {
            Log.e("ROOM", "Cannot run invalidation tracker. Is the db closed?", e)
        } finally {
            lock.unlock()
        }
        val tableIds = invalidatedTableIds
        // A null set (an early return or a swallowed exception) and an empty set both skip the
        // observer step.
        if (tableIds != null && !tableIds.isEmpty()) {
            synchronized(tracker.h) {
                val iterator = tracker.h.iterator() as m.a_2
                if (iterator.hasNext()) {
                    (iterator.next() as Map.Entry<*, *>).value as n0.c_2
                    throw NullPointerException()
                }
            }
        }
    }

    /**
     * Collects column 0 of every log row marked `invalidated = 1`. For example, rows whose first
     * columns are 3, 7 and 3 give {3, 7}, because the HashSet collapses duplicates. The cursor is
     * closed in finally even if reading throws. `f.l()` on the tracker is called only when at
     * least one id was found.
     */
    fun collectInvalidatedTableIds(): HashSet<Int> {
        val tableIds = HashSet<Int>()
        val cursor = (target as n0.d_2).c.g(I1.m_2("SELECT * FROM room_table_modification_log WHERE invalidated = 1;"))
        try {
            while (cursor.moveToNext()) {
                tableIds.add(cursor.getInt(0))
            }
        } finally {
            cursor.close()
        }
        if (!tableIds.isEmpty()) {
            (target as n0.d_2).f.l()
        }
        return tableIds
    }

    /**
     * Dispatches on `kind`; any value not listed, including negative ones, falls to the final
     * `else` branch.
     */
    override fun run() {
        when (kind) {
            0 -> {
                val worker = target as ActivityFinisher
                // The flag is checked when the runnable executes, not when it was posted, so
                // clearing `finishRequested` before then cancels the finish.
                if (worker.finishRequested) {
                    worker.activity.finish()
                }
            }

            1 -> {
                (target as QueuedUpdate).flush()
            }

            2 -> {
                val worker = target as B1.p_2
                // The running thread is handed to `zzc` before `zza` runs.
                worker.zzc(Thread.currentThread())
                worker.zza()
            }

            3 -> {
                val worker = target as S_2
                // Proceeds only when `b` is set, at least one of `l()` and `m()` is false, and
                // `zzb.zze()` yields true. Its value is cast to Boolean, so any other type throws.
                if (worker.b && (!worker.l() || !worker.m()) && zzblj.zzb.zze() as Boolean) {
                    synchronized(worker.a) {
                        if (Looper.getMainLooper() != null) {
                            // `e` is created lazily under lock `a` and kept, so later runs reuse
                            // the same instance. Nothing starts when no main looper exists.
                            if (worker.e == null) {
                                worker.e = zzbgr()
                            }
                            worker.e.zza()
                            O_2.b
                            C1.m_2.e("start fetching content...")
                        }
                    }
                }
            }

            4 -> {
                val iterator = (target as FirebaseAuth).c.iterator()
                // Any registered listener fails the cast to the expected listener type
                if (iterator.hasNext()) {
                    iterator.next()
                    throw ClassCastException()
                }
            }

            5 -> {
                (target as U3.h).a
            }

            6 -> {
                val worker = (target as H2.i_2).c
                val logger = worker.i
                // The log call is made only when `z()` allows it.
                if (logger.z()) {
                    logger.e(null, "Purging writes")
                }
                val writeTree = worker.n
                // Pending writes are passed to `m` and `a(M2.i_2.d, -25)` is called before any
                // listener is told of the cancellation.
                worker.m(writeTree.g.b(M2.y_2(writeTree)) as List<*>)
                worker.a(M2.i_2.d, -25)
                val connection = worker.c
                val writeLedger = connection.m
                val map = connection.n
                // Every outstanding listen and every queued put receives "write_canceled" before
                // the collections are cleared. Clearing afterwards means each entry is notified
                // once and the map is not changed while it is being iterated.
                for (listen in map.values) {
                    (listen as K2.r_2).c.a("write_canceled", null)
                }

                val size = writeLedger.size
                var index = 0
                while (index < size) {
                    val put = writeLedger[index]
                    index++
                    (put as K2.o_2).d.a("write_canceled", null)
                }

                map.clear()
                writeLedger.clear()
                // `G` is cleared only when `a()` returns false, but `b()` is always called
                // afterwards.
                if (!connection.a()) {
                    connection.G = false
                }
                connection.b()
            }

            7 -> {
                val worker = target as Worker
                try {
                    // `doWork` runs synchronously on this thread. Any Throwable, errors included,
                    // is passed to `f.i`, so nothing escapes `run`.
                    val doWork = worker.doWork()
                    worker.f.h(doWork)
                } catch (th: Throwable) {
                    worker.f.i(th)
                }
            }

            8 -> {
                val worker = target as K2.t_2
                // `E` is cleared first, so whichever of `c` or `b` runs next sees no value in it.
                worker.E = null
                val currentTimeMillis = System.currentTimeMillis()
                // The idle timeout is strictly greater than 60 seconds after `F`. With `F` =
                // 1,000,000, a time of 1,060,001 triggers "connection_idle", while 1,060,000 calls
                // `b()` instead.
                if (worker.d() && currentTimeMillis > worker.F + 60000L) {
                    worker.c("connection_idle")
                } else {
                    worker.b()
                }
            }

            9 -> {
                (target as PendingAction).execute()
            }

            10 -> {
                val worker = target as N.f
                val listView = worker.c
                val scroller = worker.a
                // Runs one auto-scroll frame while `B` is set. Once `B` is cleared, the frame is
                // not reposted and the animation chain ends.
                if (worker.B) {
                    // `z` marks the first frame: both start times are set to now, `g` is set to -1
                    // and `h` to 0.5 before any delta is computed.
                    if (worker.z) {
                        worker.z = false
                        val currentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis()
                        scroller.e = currentAnimationTimeMillis
                        scroller.g = -1L
                        scroller.f_2 = currentAnimationTimeMillis
                        scroller.h = 0.5f
                    }
                    // Scrolling stops once a positive `g` plus `i` has passed, or when
                    // `worker.e()` reports false.
                    if (scroller.g > 0L && AnimationUtils.currentAnimationTimeMillis() > scroller.g + scroller.i || !worker.e()) {
                        worker.B = false
                    } else {
                        // `A` triggers one synthetic ACTION_CANCEL event (action 3) sent to the
                        // list, so its own touch handling stops while scrolling is driven from
                        // here. The event is recycled straight after.
                        if (worker.A) {
                            worker.A = false
                            val uptimeMillis = SystemClock.uptimeMillis()
                            val obtain = MotionEvent.obtain(uptimeMillis, uptimeMillis, 3, 0.0f, 0.0f, 0)
                            listView.onTouchEvent(obtain)
                            obtain.recycle()
                        }
                        if (scroller.f_2 == 0L) {
                            throw RuntimeException("Cannot compute scroll delta before calling start()")
                        }
                        val currentAnimationTimeMillis2 = AnimationUtils.currentAnimationTimeMillis()
                        val value = scroller.a(currentAnimationTimeMillis2)
                        val elapsed = currentAnimationTimeMillis2 - scroller.f_2
                        scroller.f_2 = currentAnimationTimeMillis2
                        // The factor 4v(1−v) is 0 at v = 0 and v = 1 and peaks at 1 when v = 0.5.
                        // For example, v = 0.5, 16 ms elapsed and `d` = 2 gives 32 pixels. toInt
                        // truncates toward zero, so small products scroll nothing.
                        val delta = (elapsed * (value * 4.0f + -4.0f * value * value) * scroller.d).toInt()
                        worker.D.scrollListBy(delta)
                        J.z_2.a
                        // Posting on the animation timeline schedules the next frame for the next
                        // display frame.
                        listView.postOnAnimation(this)
                    }
                }
            }

            11 -> {
                // Ticks every 1500 ms in every branch, so the loop runs until something removes it
                // from the handler. Until `suspendedUntil` passes, it only reschedules.
                val elapsedRealtime = SystemClock.elapsedRealtime()
                val worker = target as LanPeerManager
                val nsdManager = worker.nsdManager
                val handler = worker.handler
                val session = worker.session
                if (elapsedRealtime >= worker.suspendedUntil) {
                    val network = worker.currentNetwork()
                    // With no network or an empty device name, the server, discovery, both service
                    // maps and the connected state are all torn down.
                    if (network == null || session.deviceName().length == 0) {
                        worker.stopServer()
                        worker.stopDiscovery()
                        worker.discoveredServices.clear()
                        worker.serviceDetails.clear()
                        worker.setConnected(false)
                    } else if (session.role() == "receiver" && session.prefs.getBoolean("enabled", false) && session.pairingCode().length > 0) {
                        worker.stopDiscovery()
                        val linkProperties = worker.connectivityManager.getLinkProperties(network)
                        if (linkProperties != null) {
                            val linkAddresses = linkProperties.linkAddresses

                            if (linkAddresses != null) {
                                var ipv4Address: LinkAddress? = null
                                // Only the first IPv4 link address is used; a link with only IPv6
                                // addresses leaves the server untouched.
                                for (candidate in linkAddresses) {
                                    if (candidate.address is Inet4Address) {
                                        ipv4Address = candidate
                                        break
                                    }
                                }
                                if (ipv4Address != null) {
                                    val inetAddress = ipv4Address.address
                                    // The server is rebuilt only when none exists or the bound
                                    // host changed, so ticks on the same address keep the existing
                                    // socket and registration.
                                    if (inetAddress != null && (worker.serverSocket == null || worker.boundHost != inetAddress.hostAddress)) {
                                        worker.stopServer()
                                        val result = runCatching {
                                            worker.resetServer()
                                            // Port 0 lets the system choose a free port, with a
                                            // backlog of 8 bound to this address only. The chosen
                                            // `localPort` is what NSD advertises.
                                            val serverSocket = ServerSocket(0, 8, inetAddress)
                                            worker.serverSocket = serverSocket
                                            worker.boundHost = inetAddress.hostAddress ?: ""
                                            val nsdServiceInfo = NsdServiceInfo()
                                            nsdServiceInfo.serviceName = LanPeerManager.serviceName(session.deviceName())
                                            nsdServiceInfo.serviceType = "_prilanor._tcp."
                                            nsdServiceInfo.port = serverSocket.localPort
                                            val registrationListener = ServiceRegistrationListener()
                                            nsdManager.registerService(nsdServiceInfo, 1, registrationListener)
                                            worker.registrationListener = registrationListener
                                            val thread = Thread(B.l_2(8, serverSocket, worker), "prilanor-lan")
                                            // As a daemon thread, the accept loop does not keep
                                            // the process alive.
                                            thread.isDaemon = true
                                            thread.start()
                                            thread
                                        }
                                        // Any failure during setup calls `stopServer` to undo
                                        // whatever part had already been created.
                                        if (result.exceptionOrNull() != null) {
                                            worker.stopServer()
                                        }
                                    }
                                }
                            }
                        }
                        // A receiver counts as connected for 8 seconds after its last contact.
                        // With `lastContactAt` = 100,000, a time of 107,999 is connected and
                        // 108,000 is not.
                        worker.setConnected(SystemClock.elapsedRealtime() - worker.lastContactAt < 8000L)
                    } else if (session.role() == "controller") {
                        worker.stopServer()
                        // Discovery starts only once, because the listener is stored on success
                        // and checked on later ticks.
                        if (worker.discoveryListener == null) {
                            val result = runCatching {
                                val multicastLock = worker.context.getSystemService(WifiManager::class.java)!!
                                    .createMulticastLock("prilanor-discovery")
                                // A multicast lock is needed for Wi-Fi to deliver the multicast
                                // packets that service discovery uses. Turning off reference
                                // counting makes repeated acquires count as one.
                                multicastLock.setReferenceCounted(false)
                                multicastLock.acquire()
                                worker.multicastLock = multicastLock
                                val discoveryListener = ServiceDiscoveryListener(worker)
                                nsdManager.discoverServices("_prilanor._tcp.", 1, discoveryListener)
                                worker.discoveryListener = discoveryListener
                            }
                            if (result.exceptionOrNull() != null) {
                                worker.stopDiscovery()
                            }
                        }
                        // The stored selection wins; otherwise fall back to the id of a discovered peer
                        val selected = session.prefs.getString("selected", "")
                        var selectedId = ""
                        if (selected != null && selected.length > 0) {
                            selectedId = selected
                        } else {
                            val peer = q4.g_2.D0(worker.discoveredPeers) as Map<*, *>?
                            if (peer != null) {
                                val id = peer["id"]
                                if (id != null) {
                                    selectedId = id.toString()
                                }
                            }
                        }
                        // A poll is sent only when none is in flight, the selected peer's service
                        // is resolved, and a connection exists. `pollInFlight` is set before
                        // sending so the next tick cannot send a duplicate.
                        if (!worker.pollInFlight && worker.resolvedPeers[LanPeerManager.serviceName(selectedId)] != null && worker.connectionFor(selectedId) != null) {
                            worker.pollInFlight = true
                            worker.sendRequest(selectedId, "poll", emptyMap(), PollCallback(worker, selectedId))
                        } else {
                            worker.setConnected(worker.isPeerReachable(selectedId))
                        }
                    } else {
                        worker.stopServer()
                        worker.stopDiscovery()
                        worker.setConnected(false)
                    }
                    // The audio sender and receiver are stopped on every tick for which
                    // `isActive()` is false, whatever the role.
                    if (!worker.isActive()) {
                        session.audioSender().stop()
                        session.audioReceiver().stop()
                    }
                    handler.postDelayed(this, 1500L)
                } else {
                    handler.postDelayed(this, 1500L)
                }
            }

            12 -> {
                val session = target as RemoteSession
                // Refreshes and notifies every 30 seconds. Once `keepAlive` is false nothing
                // reposts, and the chain ends.
                if (session.keepAlive) {
                    session.refreshState(true)
                    session.notifyListeners()
                    session.handler.postDelayed(this, 30000L)
                }
            }

            13 -> {
                val worker = target as SessionWatcher
                val session = worker.session
                if (worker.talkRequest != null) {
                    // Talk stays allowed for at most 2000 ms after `talkStartedAt`, checked every
                    // 500 ms. A start at 10,000 passes at 12,000 but is blocked at 12,001, as it
                    // is when talking is not permitted or the channel has closed.
                    if (SystemClock.elapsedRealtime() - worker.talkStartedAt <= 2000L && session.canTalk() && session.talkChannel().isOpen()) {
                        worker.handler.postDelayed(this, 500L)
                    } else {
                        worker.stopTalk()
                        val eventSink = session.eventSink
                        // Listeners hear of the block only when an event sink is attached; the
                        // talk is stopped either way.
                        if (eventSink != null) {
                            eventSink.success(mapOf("talkBlocked" to true))
                        }
                    }
                }
            }

            14 -> {
                val webSocket = target as V2.c_2
                try {
                    val socket = webSocket.d()
                    // The socket is stored under the object's lock. If the state value is 5 by
                    // then, the socket is closed and dropped, and the finally block still calls
                    // `a()`.
                    synchronized(webSocket) {
                        webSocket.b = socket
                        if (webSocket.a == 5) {
                            try {
                                webSocket.b.close()
                            } catch (e: IOException) {
                                throw RuntimeException(e)
                            }
                            webSocket.b = null
                            return
                        }
                    }
                    val input = DataInputStream(socket.getInputStream())
                    val output = socket.getOutputStream()
                    // The bytes from `h.q()` are written before reading, and the response is then
                    // read one byte at a time into a 1000-byte line buffer.
                    output.write(webSocket.h.q())
                    var line = ByteArray(1000)
                    val lines = ArrayList<String>()
                    var headerDone = false
                    var position = 0
                    // Reads the handshake response line by line until the blank line that ends the headers
                    while (!headerDone) {
                        val read = input.read()
                        if (read == -1) {
                            throw V2.d_2("Connection closed before handshake was complete")
                        }
                        val value = read.toByte()
                        line[position] = value
                        val next = position + 1
                        // A line ends only at LF immediately preceded by CR. The whole buffer is
                        // decoded, and trimming characters up to the space also strips its unused
                        // zero bytes.
                        if (value.toInt() == 10) {
                            if (line[position - 1].toInt() == 13) {
                                val text = String(line, V2.c_2.m)
                                if (text.trim { it <= ' ' } == "") {
                                    headerDone = true
                                } else {
                                    lines.add(text.trim { it <= ' ' })
                                }
                                line = ByteArray(1000)
                                position = 0
                                continue
                            }
                        }
                        // A line that fills the buffer without a CRLF aborts the handshake. Lines
                        // can therefore hold at most 998 bytes before their CRLF.
                        if (next == 1000) {
                            throw V2.d_2("Unexpected long line in handshake: " + String(line, V2.c_2.m))
                        }
                        position = next
                    }
                    // The first line goes to `S` on its own and is removed, so only header lines
                    // remain in the list.
                    B1.t_2.S(lines[0])
                    lines.removeAt(0)
                    val headers = HashMap<String, String>()
                    for (header in lines) {
                        // Each header is split at the first ": ", so values may contain further
                        // colons. A header without that separator throws on `parts[1]` and is
                        // reported as "error while connecting".
                        val parts = header.split(": ", limit = 2)
                        // Names and values are lowercased with Locale.US, so lookups ignore case
                        // and do not depend on the device language.
                        headers[parts[0].lowercase(Locale.US)] = parts[1].lowercase(Locale.US)
                    }
                    B1.t_2.R(headers)
                    // The writer's channel and the reader's input are wired and the state set to 3
                    // before the writer thread starts and the handler task is queued. `f.c()` then
                    // runs on this thread.
                    webSocket.g.f = Channels.newChannel(output)
                    webSocket.f.a = input
                    webSocket.a = 3
                    webSocket.g.g.start()
                    val eventHandler = webSocket.c
                    (eventHandler.c as K2.y_2).i.execute(K2.x_2(eventHandler, 0))
                    webSocket.f.c()
                } catch (e: V2.d_2) {
                    webSocket.c.u(e)
                } catch (e: Throwable) {
                    webSocket.c.u(V2.d_2("error while connecting: " + e.message, e))
                } finally {
                    webSocket.a()
                }
            }

            15 -> {
                val worker = target as V2.f
                try {
                    // `take()` blocks until a buffer arrives, so the loop waits for data until `c`
                    // is set or the thread is interrupted.
                    while (!worker.c && !Thread.interrupted()) {
                        val byteBuffer = worker.a.take() as ByteBuffer
                        worker.f.write(byteBuffer)
                    }
                    while (worker.a.size > 0) {
                        val byteBuffer2 = worker.a.take() as ByteBuffer
                        worker.f.write(byteBuffer2)
                    }
                } catch (e: IOException) {
                    // On a write failure the error is reported first. `a()` is called only when
                    // the state value is 3, and `b()` is always called.
                    val webSocket = worker.e
                    webSocket.c.u(V2.d_2("IO Exception", e))
                    if (webSocket.a == 3) {
                        webSocket.a()
                    }
                    webSocket.b()
                } catch (e: InterruptedException) {
                }
            }

            16 -> {
                runConstraintTracking()
            }

            17 -> {
                val worker = target as Y.o_2
                worker.g0.onDismiss(worker.o0)
            }

            18 -> {
                val worker = target as Y.r_2
                if (worker.U != null) {
                    worker.k()
                }
            }

            19 -> {
                (target as K_2).z(true)
            }

            20 -> {
                val worker = target as Y0.p_2
                val client = worker.e
                client.s(0)
                client.r(worker.d, Y0.z_2.k, zzie.EXECUTE_ASYNC_TIMEOUT)
                worker.c(Y0.z_2.k)
            }

            21 -> {
                val liveData = target as D_2
                // The pending value is taken and replaced with the sentinel `D_2.k` under lock
                // `a`, so two runs cannot take the same value. `i` is called after the lock is
                // released.
                val pendingValue = synchronized(liveData.a) {
                    val value = liveData.f
                    liveData.f = D_2.k
                    value
                }
                liveData.i(pendingValue)
            }

            22 -> {
                try {
                    c.i_2.f(target as c.i_2)
                } catch (illegalStateException: IllegalStateException) {
                    // Only these exact messages are swallowed: an action after
                    // onSaveInstanceState, and a missing host handler. Any other
                    // IllegalStateException or NullPointerException is rethrown.
                    if (!TextUtils.equals(illegalStateException.message, "Can not perform this action after onSaveInstanceState")) {
                        throw illegalStateException
                    }
                } catch (nullPointerException: NullPointerException) {
                    if (!TextUtils.equals(nullPointerException.message,
                            "Attempt to invoke virtual method 'android.os.Handler android.app.FragmentHostCallback.getHandler()' on a null object reference")) {
                        throw nullPointerException
                    }
                }
            }

            23 -> {
                (target as E).e()
            }

            24 -> {
                val client = ((target as U0.g_2).b as E).b
                // The disconnect reason names the client's runtime class.
                client.disconnect(client.javaClass.name + " disconnecting because it was signed out.")
            }

            25 -> {
                (target as N_2).t.b(Z1.b_2(4, null, null))
            }

            26 -> {
                (target as B_2).let {
                    // `z` is cleared before `drawableStateChanged`, so the recomputed state no
                    // longer includes it.
                    it.z = null
                    it.drawableStateChanged()
                }
            }

            27 -> {
                val toolbar = target as Toolbar
                val actionMenuView = toolbar.a
                // `i()` is called only when both the action menu view and its presenter exist.
                if (actionMenuView != null) {
                    val menuPresenter = actionMenuView.F
                    if (menuPresenter != null) {
                        menuPresenter.i()
                    }
                }
            }

            28 -> {
                checkInvalidation()
            }

            else -> {
                val panel = target as j1.d_2
                val activity = panel.a as Activity
                val view = panel.c as View?
                if (view != null) {
                    // In picture-in-picture mode the window is not resized; `panel.k()` is called
                    // instead.
                    if (activity.isInPictureInPictureMode) {
                        panel.k()
                    } else {
                        try {
                            val layoutParams = view.layoutParams as WindowManager.LayoutParams?
                            if (layoutParams != null) {
                                // Height is the smaller of a dimension resource and 60% of
                                // `t0(activity)`. With `t0` = 2000 the cap is 1200, so a 900-pixel
                                // dimension gives 900.
                                layoutParams.height = Math.min(activity.resources.getDimensionPixelSize(2131099777),
                                    (i2.b_2.t0(activity) * 0.6f).toInt())
                                // Screens wider than 640 dp get a fixed width from `n0(activity,
                                // 640)`. Others use -1, MATCH_PARENT, to fill the width.
                                if (activity.resources.configuration.screenWidthDp > 640) {
                                    layoutParams.width = i2.b_2.n0(activity, 640)
                                } else {
                                    layoutParams.width = -1
                                }
                                (panel.b as WindowManager).updateViewLayout(view, layoutParams)
                                Log.i("HsdpLoadingPanel", "updateLoadingView: updated window size.")
                            }
                        } catch (e: RuntimeException) {
                            Log.e("HsdpLoadingPanel", "updateLoadingView: error updating window size.", e)
                        }
                    }
                }
            }
        }
    }
}
