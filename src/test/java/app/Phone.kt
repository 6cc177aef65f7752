package app

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import app.remote.PairingRepository
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import de.prilanor.privateapp.MainActivity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The app as started on one phone, with its Flutter side; the database plays the other phone. */
class Phone {
    init {
        PairingRepository.instance = null
    }

    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val repository = PairingRepository.instance!!
    val database: FirebaseDatabase = FirebaseDatabase.getInstance("https://relay-db.example")
    val db: DatabaseReference = database.reference
    val events = mutableListOf<Any?>()
    private val messenger = activity.flutterEngine.dartExecutor.binaryMessenger
    private val handler = messenger.getMessageHandler(MainActivity.METHODS) as MethodChannel.MethodCallHandler

    init {
        (messenger.getMessageHandler(MainActivity.STATE) as EventChannel.StreamHandler).onListen(null, object : EventChannel.EventSink {
            override fun success(event: Any?) {
                events.add(event)
            }

            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
                events.add("$errorCode: $errorMessage")
            }
        })
        idle()
    }

    val uid get() = repository.getUid()

    /** The last state event. */
    val state get() = events.filterIsInstance<Map<*, *>>().last { "role" in it }

    /** The message events, in order. */
    val messages get() = events.filterIsInstance<Map<*, *>>().mapNotNull { it["message"] }

    /** Calls a method as the Flutter side does; the answer is read once the main looper is idle. */
    fun call(method: String, args: Map<String, Any?>? = null): Answer {
        val answer = Answer()
        handler.onMethodCall(MethodCall(method, args), answer)
        idle()
        return answer
    }

    fun setup(role: String, name: String = "Küche") = call("setup", mapOf("role" to role, "name" to name))

    /** Sets this phone up as a receiver linked to [owner], as the other phone's pair would. */
    fun linkedReceiver(owner: String = "controller-1"): Phone {
        setup("receiver")
        write("links/$uid", mapOf("owner" to owner, "code" to "ABCDEFGHJKLMNPQR"))
        return this
    }

    /** Makes this linked receiver active, as ReceiverService does while it runs. */
    fun active(): Phone {
        repository.setActive(true)
        idle()
        return this
    }

    /** Lists one receiver under this controller, as that receiver's presence would. */
    fun listReceiver(id: String = "receiver-1", online: Boolean = true): Phone {
        write("homes/$uid/receivers/$id", mapOf("name" to "Bad", "online" to online, "updatedAt" to System.currentTimeMillis()))
        return this
    }

    /** Installs a launchable app with the given package. */
    fun install(packageName: String = "com.google.android.apps.youtube.music") {
        val component = ComponentName(packageName, "$packageName.Main")
        shadowOf(activity.packageManager).addActivityIfNotPresent(component)
        shadowOf(activity.packageManager).addIntentFilterForActivity(
            component,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        )
    }

    fun write(path: String, value: Any?) {
        db.child(path).setValue(value)
        idle()
    }

    /** The value at path, read the way the other phone listens, online or not. */
    fun read(path: String): Any? {
        var value: Any? = null
        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                value = snapshot.value
            }

            override fun onCancelled(error: DatabaseError) {}
        }
        db.child(path).addValueEventListener(listener)
        idle()
        db.child(path).removeEventListener(listener)
        return value
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun later(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}

/** What a method call answered. */
class Answer : MethodChannel.Result {
    var answered = 0
    var value: Any? = null
    var code: String? = null
    var message: String? = null

    override fun success(result: Any?) {
        answered++
        value = result
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        answered++
        code = errorCode
        message = errorMessage
    }

    override fun notImplemented() {
        answered++
        code = "notImplemented"
    }
}
