/*
 * Decides whether LAN streaming is allowed from the streamPolicy preference and the current Wi-Fi
 * state, holds the NSD registration and discovery state, and keeps per-peer addresses, keys and
 * last-seen times. sendRequest looks up a peer's address by hashName of its id, with its 32-byte
 * key and a non-VPN Wi-Fi network, and then runs the call on a background executor. Service
 * resolves are queued and started one at a time through resolveNextService and the resolving flag.
 * stopDiscovery and stopRegistration tear down their side and clear the related state, and
 * updateLocalOnly switches the session between local-only and online modes.
 */
package app.remote

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.MessageDigest
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

internal class LanPeerManager(
    private val context: Context,
    private val session: RemoteSession,
) {

    /**
     * With policy "wifi" and localOnly set, any non-VPN Wi-Fi network counts, even if it is not
     * the active one. Otherwise the active network must have capabilities: "all" accepts any such
     * network, "wifi" needs it to be Wi-Fi without VPN, and any other policy value gives false.
     */
    val isLanAvailable: Boolean
        get() {
            if (streamPolicy == "wifi" && localOnly && findWifiNetwork() != null) return true
            val cm = connectivityManager
            val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
            if (streamPolicy == "all") return true
            return streamPolicy == "wifi" &&
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }

    /**
     * Deadline on the elapsedRealtime clock; before it passes, updateLocalOnly ignores requests to
     * turn local-only mode on.
     */
    var localOnlyUntil: Long = 0

    private val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
    private val nsdManager = context.getSystemService(NsdManager::class.java)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val executor: ExecutorService = Executors.newFixedThreadPool(2)
    /**
     * Two threads and room for four queued tasks; with the default rejection policy, further
     * submissions throw RejectedExecutionException.
     */
    val connectionPool = ThreadPoolExecutor(2, 2, 30L, TimeUnit.SECONDS, ArrayBlockingQueue<Runnable>(4))

    var started = false
    var running = false
    var lastRestartAt: Long = 0

    var serverSocket: ServerSocket? = null
    var registrationListener: ServiceRegistrationListener? = null

    var discoveryListener: ServiceDiscoveryListener? = null

    var multicastLock: WifiManager.MulticastLock? = null

    /**
     * Keyed by hashName(peer id), the same key sendRequest uses for lookup.
     */
    val addressByHash = LinkedHashMap<String, InetSocketAddress>()
    var peers = ArrayList<MutableMap<String, Any?>>()
    val pendingServices = LinkedHashMap<String, NsdServiceInfo>()
    var serviceId = ""

    var resolving = false

    private val pendingResolves = ArrayDeque<NsdServiceInfo>()

    /**
     * resolveNextService wrapped as one fixed Runnable instance.
     */
    val resolveNextTask = Runnable { resolveNextService(this) }

    fun findWifiNetwork(): Network? {
        for (candidate in connectivityManager.allNetworks) {
            val caps = connectivityManager.getNetworkCapabilities(candidate) ?: continue
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return candidate
        }
        return null
    }

    val streamPolicy: String
        get() = session.prefs.getString("streamPolicy", "wifi") ?: "wifi"

    /**
     * Always false without a Wi-Fi network. For example, a peer seen at 10000 ms is recent at
     * 15999 (difference 5999) but not at 16000.
     */
    fun isRecentlySeen(id: String): Boolean {
        findWifiNetwork() ?: return false
        val seen = lastSeenAt[id] ?: return false
        return SystemClock.elapsedRealtime() - seen < LAN_PEER_TIMEOUT_MS
    }

    private val lastSeenAt = LinkedHashMap<String, Long>()

    // Returns the peer's 32-byte LAN key, or null if the peer is unknown or the key is invalid.
    fun getLanKey(attendeeId: String?): ByteArray? = runCatching {
        // first throws when no peer matches, and runCatching turns that into null; a missing or
        // malformed lanKey fails either the decode or the 32-byte size check.
        val peer = peers.first { it["id"] == attendeeId }
        Base64.decode(peer["lanKey"].toString(), Base64.NO_WRAP).takeIf { it.size == 32 }
    }.getOrNull()

    /**
     * A new random key is made when the stored owner differs from the current account or no key
     * exists. commit writes synchronously, so the read below sees the new value. With an empty
     * account id the result is "".
     */
    fun getOrCreateLanKey(): String {
        val prefs = session.prefs
        if (session.accountId().length != 0) {
            if (prefs.getString("lanKeyOwner", "") != session.accountId() || !prefs.contains("lanKey")) {
                val editor = prefs.edit().putString("lanKeyOwner", session.accountId())
                val bytes = ByteArray(32)
                keyRandom.nextBytes(bytes)
                editor.putString("lanKey", Base64.encodeToString(bytes, Base64.NO_WRAP)).commit()
            }
            val stored = prefs.getString("lanKey", "")
            if (stored != null) return stored
        }
        return ""
    }

    var localOnly = false

    fun sendRequest(
        id: String,
        method: String,
        params: Map<String, Any?>,
        callback: ResponseCallback,
    ) {
        // All three are required; if any is missing, the callback runs at once on the caller's
        // thread with an error message.
        val address = addressByHash[hashName(id)]
        val key = getLanKey(id)
        val network = findWifiNetwork()
        if (address == null || key == null || network == null) {
            callback.invoke(null, "Lokaler Empfänger nicht erreichbar.")
            return
        }
        executor.execute(RemoteCallTask(
            this, network, address, id, method, params, key, callback,
        ))
    }

    fun updateLocalOnly(value: Boolean) {
        // Switching on is blocked until localOnlyUntil has passed, and an unchanged value does
        // nothing, so publishState runs only on a real change.
        if (value && SystemClock.elapsedRealtime() < localOnlyUntil) return
        if (localOnly == value) return
        localOnly = value
        val net = session.networkMonitor
        val database = session.database
        Log.i("PrilaNor", "local_only=$value " + "role=${session.role}")
        if (value) {
            database.b()
            database.a()
            val scheduler = database.c
            scheduler.q(M2.m_2(scheduler, 1))
        } else {
            val cm = session.context.getSystemService(ConnectivityManager::class.java)
            val active = cm.activeNetwork
            if (active != null) {
                val key = active.toString()
                // A changed active network is first marked offline, and onNetworkChanged then
                // reports it with its validated flag; the database work below runs only if that
                // leaves the monitor online.
                if (key != net.networkKey) {
                    net.networkKey = key
                    net.online = false
                }
                val caps = cm.getNetworkCapabilities(active)
                net.onNetworkChanged(
                    active.toString(),
                    caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                )
            }
            if (net.online) {
                database.a()
                val scheduler = database.c
                scheduler.q(M2.m_2(scheduler, 2))
            }
        }
        session.publishState()
    }

    /**
     * Errors from stopping discovery are ignored, and the lock is released only while held.
     * Clearing addressByHash makes sendRequest fail until peers are found again.
     */
    fun stopDiscovery() {
        discoveryListener?.let { listener ->
            runCatching { nsdManager.stopServiceDiscovery(listener) }
        }
        discoveryListener = null
        if (multicastLock?.isHeld == true) {
            multicastLock?.release()
        }
        multicastLock = null
        addressByHash.clear()
        pendingResolves.clear()
    }

    fun stopRegistration() {
        // The socket is closed before the NSD service is unregistered, and close errors are
        // ignored.
        runCatching { serverSocket?.close() }
        serverSocket = null
        serviceId = ""
        registrationListener?.let { listener ->
            runCatching { nsdManager.unregisterService(listener) }
        }
        registrationListener = null
    }

    companion object {
        private const val LAN_PEER_TIMEOUT_MS = 6000L

        /**
         * Yields "mr-" plus the first 10 digest bytes as 20 lowercase hex digits, 23 characters in
         * all.
         */
        fun hashName(serviceName: String): String = "mr-" + MessageDigest.getInstance("SHA-256")
            .digest(serviceName.toByteArray())
            .take(10)
            .joinToString("") { "%02x".format(it) }

        fun resolveNextService(manager: LanPeerManager) {
            val queue = manager.pendingResolves
            // Returns while a resolve is in flight. resolving is set before resolveService is
            // called, so a second call cannot start another resolve.
            if (manager.resolving || queue.isEmpty()) return
            manager.resolving = true
            manager.nsdManager.resolveService(queue.removeFirst(), ServiceResolveListener(manager))
        }
    }
}
