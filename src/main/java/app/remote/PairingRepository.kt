/*
 * Keeps one device's pairing and remote-control session in step with a Firebase Realtime Database,
 * and reports that session to Flutter. At construction it subscribes to the server clock offset,
 * to the database connection state and to the default Android network, then signs in anonymously.
 * A successful sign-in leads to reattachListeners, which uses the stored role to watch either a
 * controller's receiver list or a receiver's link and command queue. A controller pushes commands
 * to commands/<receiver> and waits for acks/<receiver>/<command>. A receiver runs each command
 * through MediaPlayerController, writes the ack and publishes presence under
 * homes/<owner>/receivers/<uid>. Shared flags (connected, authenticated, active, sessionId) gate
 * every step, and pushState delivers a full snapshot through eventSink on the main looper.
 */
package app.remote

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener

import de.prilanor.privateapp.ReceiverService
import de.prilanor.privateapp.RemoteAccessService

import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodChannel

import java.security.SecureRandom
import kotlin.jvm.internal.Ref

class PairingRepository(val context: Context) {
    /**
     * Holds role, name, owner, selected, invite, favorites, the UI flags and the consumed command
     * ids. Owner is read from here on every getOwner call, so a change written by the links
     * listener takes effect at once.
     */
    val prefs: SharedPreferences = context.getSharedPreferences("music_remote", Context.MODE_PRIVATE)
    private val auth = FirebaseAuth.getInstance()
    private val database = FirebaseDatabase.getInstance("https://relay-db.example")
    val rootRef = database.reference
    internal val handler = Handler(Looper.getMainLooper())
    private val networkMonitor = NetworkMonitor()
    /**
     * The callback runs whenever the player changes. It calls publishPresence unforced, which is
     * throttled, and then refreshes the Flutter state.
     */
    internal val mediaAccess = MediaPlayerController(context) { publishPresence(false); pushState() }
    /**
     * Both helpers are created only on first use. tearDownRelays calls advanced.detach(), so the
     * first teardown constructs AdvancedRelay even if it was never attached.
     */
    private val remoteAccessLazy = lazy { RemoteAccess(context, this) }
    private val remoteAccess get() = remoteAccessLazy.value
    private val advancedLazy = lazy { AdvancedRelay(context, rootRef, this, RemoteDefaultsRef()) }
    private val advanced get() = advancedLazy.value
    var commandRef: DatabaseReference? = null
    var commandListener: ChildEventListener? = null
    var presenceRef: DatabaseReference? = null
    /**
     * Last presence map written and the server time of that write. Setting lastState to null makes
     * the next publishPresence write regardless of content.
     */
    var lastState: Map<String, Any?>? = null
    var lastStateTime = 0L
    var authenticated = false
    var connected = false
    /**
     * The setter is renamed because the property's default JVM setter setActive(boolean) would
     * clash with the setActive(Boolean) function below.
     */
    @set:JvmName("setActiveFlag") var active = false
    var proGranted = false
    var authInProgress = false
    /**
     * Set only from .info/connected. connected is also cleared by OFFLINE, retryRelay and
     * onCancelled, so the two can differ until the next .info update.
     */
    var databaseConnected = false
    var serverTimeOffset = 0L
    var lastError = ""
    /**
     * Incremented on every OFFLINE action and every retry. registerPresence captures it, so a late
     * onDisconnect completion from an earlier connection does not republish.
     */
    var sessionId = 0L
    /**
     * Elapsed-realtime of the last reconnect attempt. retryRelay skips attempts within 5 s of it,
     * and ONLINE/RECONNECT also set it, which suppresses an immediate retry after them.
     */
    var lastRetryTime = 0L
    var devices: List<Map<String, Any?>> = emptyList()
    /**
     * Value listeners added by reattachListeners. All of them are removed at the start of each
     * call, so repeated calls never stack duplicates.
     */
    private val listeners = ArrayList<Pair<DatabaseReference, ValueEventListener>>()
    /**
     * Command keys already executed, seeded from prefs. Because the set is persisted, a command
     * redelivered after a restart is deleted instead of run again.
     */
    val consumedIds = LinkedHashSet<String>(
        prefs.getStringSet(
            "consumed",
            emptySet<String>()
        ) ?: emptySet<String>()
    )
    /**
     * Set from outside by the Flutter event channel. While it is null, every state push and error
     * message is dropped.
     */
    var eventSink: EventSink? = null
    /**
     * When run, sends a TIMEOUT error with the same text that emitCommandError maps the TIMEOUT
     * code to.
     */
    val timeoutRunnable = Runnable {
        eventSink?.error(
            "TIMEOUT",
            "Keine Bestätigung vom Empfänger. Verbindung prüfen.",
            null
        )
    }
    /**
     * Heartbeat loop. publishPresence(active) is forced whenever active is true, so an active
     * receiver rewrites presence every 25 s, which stays under the 90 s staleness limit that
     * controllers apply before sending.
     */
    val presenceRunnable = object : Runnable {
        override fun run() {
            publishPresence(active)
            handler.postDelayed(
                this,
                25_000
            )
        }
    }

    init {
        rootRef.child(".info/serverTimeOffset").addValueEventListener(
            object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // Offset in ms between server and local clock; a missing value counts as 0.
                    // serverNow adds it to the local time.
                    serverTimeOffset = (snapshot.getValue(Long::class.java) ?: 0L)
                }

                override fun onCancelled(error: DatabaseError) {}
            })
        rootRef.child(".info/connected").addValueEventListener(
            object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // Both flags take the same value here, which keeps them equal after each
                    // .info/connected change.
                    connected = (snapshot.getValue(Boolean::class.java) ?: false).also { databaseConnected = it }
                    pushState()
                    // Forced write after every reconnect, so the server record shows online again
                    // at once.
                    if (authenticated && connected) publishPresence(true)
                }

                override fun onCancelled(error: DatabaseError) {
                    // databaseConnected is left unchanged here, but with connected false every
                    // gated path still stops.
                    connected = false
                    pushState()
                }
            })
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // Callbacks are delivered on handler, so the network flags only change on the main thread.
        cm.registerDefaultNetworkCallback(
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(n: Network) {
                    networkMonitor.online = true
                    // Forces a full reconnect cycle whenever a network appears, still subject to
                    // the 5 s limit in retryRelay.
                    retryRelay(true)
                    pushState()
                }

                override fun onLost(n: Network) {
                    networkMonitor.online = false
                    pushState()
                }
            }, handler
        )
        // Runs after all listeners are registered, so the sign-in result always finds them in
        // place.
        authenticate()
    }

    /**
     * Applies a decision passed in from outside. OFFLINE performs the same reset as retryRelay but
     * leaves the database offline. ONLINE and RECONNECT reconnect and sign in if needed.
     */
    internal fun handleNetworkAction(action: NetworkAction) {
        when (action) {
            NetworkAction.NONE -> return
            NetworkAction.OFFLINE -> {
                // The session bump makes pending presence callbacks stale. Purging before
                // goOffline drops queued writes, so old presence and acks are not flushed on the
                // next connection.
                sessionId += 1L
                connected = false
                presenceRef = null
                lastState = null
                tearDownRelays()
                database.purgeOutstandingWrites()
                database.goOffline()
            }

            NetworkAction.ONLINE, NetworkAction.RECONNECT -> {
                lastRetryTime = SystemClock.elapsedRealtime()
                database.goOnline()
                if (!authenticated) authenticate()
            }
        }
        Log.i("PrilaNor", "network_action=" + action + " role=" + getRole())
        pushState()
    }

    // Registers the offline marker that the server writes when this receiver disconnects.
    fun registerPresence() {
        // Needs a paired receiver with a live, signed-in connection. Without an owner there is no
        // homes path to write to.
        if (active && authenticated && connected && databaseConnected && getOwner().isNotEmpty()) {
            val ref = rootRef.child("homes/" + getOwner() + "/receivers/" + getUid())
            presenceRef = ref
            val session = sessionId
            // The server applies this update by itself when the connection drops. The completion
            // listener fires once the server has registered it, and then marks the receiver
            // online, but only if the session and ref are still current.
            ref.onDisconnect().updateChildren(
                mapOf("online" to false, "updatedAt" to ServerValue.TIMESTAMP),
                DatabaseReference.CompletionListener { error, _ ->
                    if (error == null && session == sessionId && presenceRef == ref) publishPresence(true)
                }
            )
        }
    }

    /**
     * At most one command listener exists, because of the null check. tearDownRelays clears it so
     * the listener can be attached again.
     */
    fun attachCommandListener() {
        if (commandListener == null && connected && databaseConnected && getUid().isNotEmpty() && getOwner().isNotEmpty()) {
            advanced.attach()
            val ref = rootRef.child("commands/" + getUid())
            commandRef = ref
            val listener = object : ChildEventListener {
                override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                    val commandId = snapshot.key ?: return
                    // A key seen before is deleted without an ack, for example a command
                    // redelivered after reconnecting.
                    if (!consumedIds.add(commandId)) { snapshot.ref.removeValue(); return }
                    // The id is persisted before execution, so a crash during sendCommand does not
                    // replay the command.
                    prefs.edit().putStringSet("consumed", consumedIds.toSet()).apply()
                    val type = snapshot.child("type").getValue(String::class.java).orEmpty()
                    // A missing or non-numeric value becomes 0. A fractional number is truncated
                    // by toInt.
                    val value = (snapshot.child("value").value as? Number)?.toInt() ?: 0
                    val status = mediaAccess.sendCommand(value, type)
                    // The ack goes to acks/<uid>/<commandId>, the exact node the controller's
                    // "command" branch listens on. Its status is whatever sendCommand returned.
                    rootRef.child("acks/" + getUid() + "/" + commandId).setValue(mapOf("status" to status))
                    snapshot.ref.removeValue()
                }

                override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}

                override fun onChildRemoved(snapshot: DataSnapshot) {}

                override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}

                override fun onCancelled(error: DatabaseError) {}
            }
            commandListener = listener
            ref.addChildEventListener(listener)
        }
    }

    /**
     * Rebuilds every subscription for the current role. The entitlement is read once per call,
     * then old listeners and relays are removed before new ones are attached.
     */
    fun reattachListeners() {
        if (getUid().length > 0) {
            rootRef.child("entitlements/" + getUid()).get()
                .addOnSuccessListener { snapshot ->
                    proGranted = snapshot.child("pro").getValue(Boolean::class.java) == true
                    pushState()
                }
        }
        for ((ref, listener) in listeners) {
            ref.removeEventListener(listener)
        }
        listeners.clear()
        tearDownRelays()
        // Cleared so a role change or re-sign-in never shows the previous device list.
        devices = emptyList()
        if (authenticated && getUid().isNotEmpty()) {
            if (getRole() == "controller") {
                // A controller watches homes/<own uid>/receivers, the same path each paired
                // receiver writes its presence to under its owner id.
                val ref = rootRef.child("homes/" + getUid() + "/receivers")
                val listener = ForwardingListener({ snapshot ->
                    devices = snapshot.children.map { child ->
                        mapOf(
                            "id" to child.key,
                            "name" to child.child("name").value,
                            "online" to child.child("online").value,
                            "updatedAt" to child.child("updatedAt").value
                        )
                    }
                    pushState()
                }, this)
                listeners.add(ref to listener)
                ref.addValueEventListener(listener)
            } else if (getRole() == "receiver") {
                // A receiver watches its own link. The owner stored from it is empty once the link
                // is removed, and that emptiness then blocks the command listener and presence.
                val ref = rootRef.child("links/" + getUid())
                val listener = ForwardingListener({ snapshot ->
                    prefs.edit()
                        .putString("owner", snapshot.child("owner").getValue(String::class.java).orEmpty())
                        .apply()
                    attachCommandListener()
                    registerPresence()
                    pushState()
                }, this)
                listeners.add(ref to listener)
                ref.addValueEventListener(listener)
                // Uses the cached owner so commands and presence work before the first link
                // snapshot arrives.
                if (active && getOwner().length > 0) {
                    attachCommandListener()
                    registerPresence()
                }
            }
            pushState()
        }
    }

    /**
     * Called from reattachListeners, OFFLINE, retryRelay and setActive(false). Only receivers stop
     * remote access, and the command listener is detached from the ref it was added to.
     */
    fun tearDownRelays() {
        advanced.detach()
        if (getRole() == "receiver") {
            remoteAccess.stop()
        }
        val listener = commandListener
        if (listener != null) {
            commandRef?.removeEventListener(listener)
        }
        commandListener = null
        commandRef = null
    }

    /**
     * Builds the full snapshot on the calling thread and posts the send to the main looper,
     * because Flutter event sinks must be used on the platform thread.
     */
    fun pushState() {
        val state = mapOf(
            "role" to getRole(),
            "name" to (prefs.getString("name", "DOMA") ?: "DOMA"),
            "owner" to getOwner(),
            "uid" to getUid(),
            "connected" to (connected && authenticated),
            "active" to active,
            "networkAvailable" to networkMonitor.online,
            "mediaAccess" to mediaAccess.hasNotificationAccess(),
            "error" to lastError,
            "batteryUnrestricted" to context.getSystemService(PowerManager::class.java)
                .isIgnoringBatteryOptimizations(context.packageName),
            "notifications" to context.getSystemService(NotificationManager::class.java).areNotificationsEnabled(),
            "batteryExplained" to prefs.getBoolean("batteryExplained", false),
            "remoteAccess" to prefs.getBoolean("remoteAccess", false),
            "accessService" to (RemoteAccessService.instance != null),
            "selected" to (prefs.getString("selected", "") ?: ""),
            "devices" to devices,
            "media" to mediaAccess.getPlayerState(),
            "serverNow" to serverNow(),
            "version" to "1.4.2",
            "pro" to isPro(),
            "preview" to true
        )
        handler.post { eventSink?.success(state) }
    }

    /**
     * For example, local time 1,000,000 with an offset of -250 gives 999,750.
     */
    fun serverNow(): Long = System.currentTimeMillis() + serverTimeOffset

    /**
     * Empty while unpaired. The receiver paths below treat that as "no owner".
     */
    fun getOwner(): String = prefs.getString("owner", "") ?: ""

    /**
     * Either the local preview switch or the server entitlement grants pro.
     */
    fun isPro(): Boolean = prefs.getBoolean("previewPro", false) || proGranted

    fun isActiveReceiver(): Boolean = active && connected && getRole() == "receiver"

    fun getRole(): String = prefs.getString("role", "") ?: ""

    /**
     * Empty before the first successful sign-in.
     */
    fun getUid(): String = auth.currentUser?.uid ?: ""

    /**
     * Maps an ack status or local reason to a user message. Null and unknown codes get the generic
     * text. The result is sent as a success event whose map has only a message key, unlike the
     * state maps.
     */
    fun emitCommandError(
        reason: String?
    ) {
        val message = when (reason) {
            "NO_SESSION" -> "Kein Musikplayer aktiv. Bitte den gewünschten Player auf dem Empfänger öffnen."
            "NO_PERMISSION" -> "Medienzugriff auf dem Empfänger erforderlich."
            "UNSUPPORTED" -> "Der Musikplayer unterstützt diesen Befehl gerade nicht."
            "EXPIRED" -> "Befehl abgelaufen. Bitte erneut versuchen."
            "VOLUME_FIXED" -> "Die Lautstärke ist auf diesem Empfänger fest eingestellt."
            "TIMEOUT" -> "Keine Bestätigung vom Empfänger. Verbindung prüfen."
            else -> "Befehl konnte nicht ausgeführt werden. Bitte erneut versuchen."
        }
        eventSink?.success(mapOf("message" to message))
    }

    // Writes the receiver state at most every 30 s unless it changed or a write is forced.
    fun publishPresence(force: Boolean) {
        // Nothing is written unless the receiver is active, online, signed in, paired, and
        // registerPresence has set presenceRef.
        if (active && connected && authenticated && getOwner().length != 0) {
            val ref = presenceRef
            if (ref != null) {
                // On key clashes the right-hand map wins, so name and online always override the
                // player state.
                val state = mediaAccess.getPlayerState() + mapOf(
                    "name" to (prefs.getString("name", "DOMA") ?: "DOMA"),
                    "online" to true
                )
                // Example: unchanged state last written at server time 100,000, now 125,000;
                // 25,000 < 30,000, so nothing is written unless forced.
                if (force || state != lastState || serverNow() - lastStateTime >= 30000L) {
                    lastState = state
                    lastStateTime = serverNow()
                    ref.updateChildren(
                        state + mapOf("updatedAt" to ServerValue.TIMESTAMP),
                        DatabaseReference.CompletionListener { error, _ ->
                            if (error != null) lastState = null
                        }
                    )
                }
            }
        }
    }

    /**
     * Acts only with a network and either when forced or when disconnected. Example: last retry at
     * 10,000 ms and now 13,000 ms gives 3,000 < 5,000, so the attempt is skipped. Cycling offline
     * and online forces a fresh connection, which the .info/connected listener then reports.
     */
    fun retryRelay(force: Boolean) {
        if (networkMonitor.online && (force || !connected)) {
            val now = SystemClock.elapsedRealtime()
            if (now - lastRetryTime >= 5000L) {
                lastRetryTime = now
                sessionId += 1L
                connected = false
                presenceRef = null
                lastState = null
                tearDownRelays()
                database.purgeOutstandingWrites()
                database.goOffline()
                database.goOnline()
                Log.i("PrilaNor", "relay_retry role=" + getRole())
            }
        }
    }

    /**
     * Rescans media sessions, then signs in and reconnects only where needed, and pushes state.
     */
    fun refresh() {
        mediaAccess.refreshSessions()
        if (!authenticated) authenticate()
        retryRelay(false)
        pushState()
    }

    /**
     * Guard used before any network write. It throws with a user-facing message, so the calling
     * branch stops before touching the database.
     */
    fun requireOnline() {
        if (!connected || !authenticated || !databaseConnected)
            throw IllegalStateException("Keine Internetverbindung. Bitte erneut versuchen.")
    }

    /**
     * Existing callbacks are removed first, so repeated setActive(true) calls never start a second
     * heartbeat loop.
     */
    fun setActive(value: Boolean) {
        active = value
        handler.removeCallbacks(presenceRunnable)
        if (value) {
            mediaAccess.refreshSessions()
            reattachListeners()
            handler.post(presenceRunnable)
        } else {
            tearDownRelays()
            // Marks the receiver offline explicitly before dropping the ref, because the
            // onDisconnect marker only fires when the connection is lost.
            presenceRef?.updateChildren(mapOf("online" to false, "updatedAt" to ServerValue.TIMESTAMP), null)
            presenceRef = null
            lastState = null
        }
        pushState()
    }

    /**
     * authInProgress blocks parallel sign-in attempts. An existing user is reused without any
     * network call.
     */
    fun authenticate() {
        if (authInProgress) return
        if (auth.currentUser != null) {
            authenticated = true
            lastError = ""
            reattachListeners()
            return
        }
        authInProgress = true
        auth.signInAnonymously().addOnCompleteListener { t ->
            authInProgress = false
            if (t.isSuccessful) {
                authenticated = true
                lastError = ""
                reattachListeners()
            } else {
                authenticated = false
                lastError = t.exception?.message.orEmpty()
            }
            pushState()
        }
    }

    /**
     * Dispatches calls from Flutter. Guards that throw end a branch before it calls result. Async
     * branches answer from their database callbacks instead.
     */
    fun onMethodCall(
        method: String, args: Map<String, Any?>, result: MethodChannel.Result
    ) {
        when (method) {
            "state" -> {
                pushState(); result.success(null)
            }

            "retry" -> {
                if (!authenticated) authenticate(); retryRelay(true); pushState(); result.success(
                null
            )
            }

            "setup" -> {
                val role = args["role"]?.toString() ?: ""
                if (role !in listOf("controller", "receiver")) throw IllegalArgumentException("Bitte eine gültige Geräterolle wählen.")
                // The name falls back to the stored name and then to "DOMA", is trimmed and capped
                // at 32 characters. Whitespace-only input trims to empty and is rejected.
                val name = (args["name"]?.toString() ?: prefs.getString("name", "DOMA") ?: "DOMA").trim().take(32)
                if (name.isEmpty()) throw IllegalArgumentException("Bitte einen Gerätenamen eingeben.")
                // On a role change, receiving stops and ReceiverService is stopped before the new
                // role is stored.
                if (role != getRole()) {
                    setActive(false)
                    context.stopService(Intent(context, ReceiverService::class.java))
                }
                prefs.edit()
                    .putString("role", role)
                    .putString("name", name).apply()
                // Subscriptions are rebuilt for the new role. The forced publish writes the new
                // name if the receiver is active and paired.
                reattachListeners()
                publishPresence(true)
                result.success(null)
            }

            "remoteAccess" -> {
                // check throws IllegalStateException on any device that is not a receiver.
                check(getRole() == "receiver")
                prefs.edit()
                    .putBoolean(
                        "remoteAccess",
                        args["enabled"] == true
                    ).apply()
                pushState(); result.success(null)
            }

            "invite" -> {
                requireOnline()
                if (getRole() != "controller") throw IllegalStateException("Verbindungscodes werden auf der Fernbedienung erstellt.")
                // Free tier: with two receivers already listed, a third invite is refused.
                if (!isPro() && devices.size >= 2)
                    throw IllegalStateException("Free: maximal zwei Empfänger. Vorhandene Kopplungen bleiben erhalten.")
                // 16 characters drawn from a 32-symbol alphabet; nextInt(32) covers exactly its
                // indices, giving 32^16 = 2^80 possible codes.
                val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"; val random =
                SecureRandom(); val code = (1..16).map { alphabet[random.nextInt(32)] }
                    .joinToString("")
                val previous = prefs.getString("invite", "").orEmpty()
                // Only one invite is outstanding per device, because the earlier code's node is
                // deleted.
                if (previous.isNotEmpty()) rootRef.child("invites/$previous").setValue(null)
                rootRef.child("invites/$code").setValue(
                    mapOf(
                        "owner" to getUid(),
                        "expiresAt" to (serverNow() + 540000)
                    ), DatabaseReference.CompletionListener { error, _ ->
                        if (error == null) {
                            // The code is remembered only after the server accepted the write, and
                            // is then returned to Flutter.
                            prefs.edit().putString("invite", code).apply()
                            result.success(code)
                        } else result.error(
                            "unavailable",
                            error.message,
                            null
                        )
                    }
                )
            }

            "pair" -> {
                requireOnline()
                if (getRole() != "receiver") throw IllegalStateException("Bitte dieses Gerät zuerst als Musik-Empfänger einrichten.")
                // A receiver keeps a single owner and must unpair before pairing again.
                if (getOwner().isNotEmpty()) throw IllegalStateException("Bitte zuerst die vorhandene Verbindung entkoppeln.")
                val code = PairingCodes.normalizePairingCode(
                    args["code"]?.toString() ?: ""
                )
                val inviteRef =
                    rootRef.child("invites/$code")
                inviteRef.get().addOnSuccessListener { invite ->
                    val owner = invite.child("owner").getValue(String::class.java).orEmpty()
                    val expiresAt =
                        (invite.child("expiresAt").value as? Number)?.toLong() ?: 0L
                    // An invite without an owner, or without an expiresAt (read as 0), counts as
                    // invalid.
                    if (owner.isEmpty() || expiresAt <= serverNow())
                        result.error(
                            "invalid",
                            null,
                            null
                        )
                    else {
                        // Writing links/<uid> triggers this receiver's own links listener, which
                        // stores the owner. Deleting the invite makes the code single-use.
                        rootRef.child("links/" + getUid()).setValue(mapOf("owner" to owner, "code" to code))
                        inviteRef.removeValue()
                        result.success(null)
                    }
                }
                    .addOnFailureListener { e ->
                        result.error(
                            "unavailable",
                            e.message,
                            null
                        )
                    }
            }

            "select" -> {
                prefs.edit()
                    .putString(
                        "selected", args["id"].toString()
                    ).apply(); pushState(); result.success(null)
            }

            "unpair" -> {
                requireOnline()
                // A receiver unpairs itself; a controller names the receiver by id.
                val deviceId = when (getRole()) {
                    "receiver" -> getUid()
                    else -> args["id"]?.toString().orEmpty()
                }
                if (deviceId.isEmpty()) throw IllegalArgumentException("Bitte einen Empfänger auswählen.")
                // The link is read first, and removal is attempted only after a successful read.
                rootRef.child("links/$deviceId").get()
                    .addOnSuccessListener {
                        rootRef.child("links/$deviceId").removeValue()
                        if (getRole() == "receiver") {
                            // The local owner is cleared at once instead of waiting for the links
                            // listener.
                            prefs.edit().remove("owner").apply()
                        }
                        result.success(null)
                    }
                    .addOnFailureListener { e -> result.error("unavailable", e.message, null) }
            }

            "command" -> {
                requireOnline()
                if (getRole() != "controller") throw IllegalStateException("Bitte dieses Gerät zuerst als Fernbedienung einrichten.")
                val receiverId: String = args["id"].toString()
                val type = args["type"].toString()
                // Only types in CommandTypes.supported are sent.
                if (type !in CommandTypes.supported) throw IllegalArgumentException("Dieser Befehl wird nicht unterstützt.")
                val receiver = devices.firstOrNull {
                    it["id"] == receiverId
                }
                val updatedAt = (receiver?.get("updatedAt") as? Number)?.toLong() ?: 0L
                // Offline unless online is exactly true and the last update is under 90 s old.
                // Example: now 200,000, updatedAt 105,000 gives 95,000, so it is offline. An
                // unknown id yields the fallback name.
                if (receiver?.get("online") != true || serverNow() - updatedAt >= 90000L)
                    throw IllegalStateException("${receiver?.get("name") ?: "Empfänger"} ist offline.")
                // push() creates a unique key, which serves as both the command node and the ack
                // key.
                val rid = rootRef.child("commands/$receiverId").push()
                val commandId = rid.key!!
                val started = SystemClock.elapsedRealtime()
                val ackRef = rootRef.child("acks/$receiverId/$commandId")
                // Shared by the ack listener, the write completion and the timeout. Whichever
                // calls finish first settles the command, and the others then do nothing.
                var settled = false
                lateinit var listener: ValueEventListener
                // Stops listening and deletes both the command and its ack, so neither node
                // lingers.
                fun finish() {
                    settled = true
                    ackRef.removeEventListener(listener)
                    rid.setValue(null)
                    ackRef.setValue(null)
                }
                listener = object : ValueEventListener {
                    override fun onDataChange(snapshot: DataSnapshot) {
                        // Ignores the initial empty snapshot delivered before the receiver acks.
                        if (settled || !snapshot.exists()) return
                        finish()
                        val status = snapshot.child("status").getValue(String::class.java)
                        Log.i("PrilaNor", "command_ack ms=" + (SystemClock.elapsedRealtime() - started))
                        // Any status other than OK, including a missing one, becomes a user
                        // message.
                        if (status != "OK") emitCommandError(status)
                    }

                    override fun onCancelled(error: DatabaseError) {}
                }
                // Attached before the command is written, so a fast ack cannot be missed.
                ackRef.addValueEventListener(listener)
                val value = (args["value"] as? Number)?.toInt() ?: 0
                // Capped at 100 from above only. 150 becomes 100, while negative values pass
                // through unchanged.
                rid.setValue(mapOf("type" to type, "value" to value.coerceAtMost(100), "createdAt" to serverNow()), DatabaseReference.CompletionListener { error, _ ->
                    if (error != null && !settled) {
                        finish()
                        emitCommandError(null)
                    }
                })
                // If no ack arrives within 8.5 s, the command is cleaned up and reported as
                // TIMEOUT.
                handler.postDelayed({
                    if (!settled) {
                        finish()
                        emitCommandError("TIMEOUT")
                    }
                }, 8_500)
                // Answers at once. Later failures arrive only as event-sink messages, and a
                // successful ack sends nothing.
                result.success(null)
            }

            "favorites" -> {
                // Returns the raw JSON string, or "[]" when nothing is saved.
                result.success(prefs.getString("favorites", "[]")
                )
            }

            "saveFavorites" -> {
                val json = args["json"]?.toString() ?: "[]"
                // require throws IllegalArgumentException above 16,000 characters. The JSON is
                // stored without parsing.
                require(json.length <= 16_000)
                prefs.edit()
                    .putString(
                        "favorites",
                        json
                    ).apply()
                result.success(null)
            }

            "previewPro" -> {
                // Local switch that isPro reads directly.
                prefs.edit()
                    .putBoolean(
                        "previewPro",
                        args[
                            "enabled"
                        ] == true
                    ).apply(); pushState(); result.success(null)
            }

            "batteryExplained" -> {
                prefs.edit()
                    .putBoolean(
                        "batteryExplained",
                        true
                    ).apply(); pushState(); result.success(null)
            }

            "advanced" -> {
                requireOnline()
                check(getRole() == "controller")
                val receiverId: String = args["id"]?.toString() ?: ""
                val receiver = devices.firstOrNull {
                    it["id"] == receiverId
                }
                val updatedAt = (receiver?.get("updatedAt") as? Number)?.toLong() ?: 0L
                // Same 90 s staleness rule as the command branch.
                if (receiver?.get("online") != true || serverNow() - updatedAt >= 90000L)
                    throw IllegalStateException("Empfänger ist offline.")
                // Without pro, only these three types are allowed.
                if (!isPro() && args["type"] !in listOf("PLAYERS", "WAKE", "OPEN_APP")) throw IllegalStateException("Music Remote Pro erforderlich.")
                // AdvancedRelay receives the result and is responsible for answering it.
                advanced.send(receiverId, args, result)
            }

            "liveRequest", "liveInput", "liveWatch", "liveWrite", "liveStop" -> result.error("unavailable", "Experimentelles Live-Video ist in dieser Version nicht verfügbar.", null)
            else -> result.notImplemented()
        }
    }

    companion object {
        val buffer = e3.d_2(20)

        /**
         * Volatile makes a write from one thread visible to readers on others.
         */
        @Volatile
        var instance: PairingRepository? = null

        // The command's finish() for listeners that share a done flag: settles it, stops listening
        // on ref and clears both nodes.
        @JvmStatic
        fun dispatchNextCallback(done: Ref.BooleanRef, ref: DatabaseReference, listenerRef: Ref.ObjectRef<ValueEventListener?>, timeoutRef: DatabaseReference) {
            // The flag is set first, so any callback that checks it afterwards treats the command
            // as settled.
            done.element = true
            listenerRef.element?.let { ref.removeEventListener(it) }
            timeoutRef.setValue(null)
            ref.setValue(null)
        }
    }
}
