/*
 * Routes several unrelated callbacks through one class: kind chooses the branch in a, b and d, and
 * target and argument are cast to whatever that branch needs. onMethodCall serves a Flutter method
 * channel, taking the bridge and activity from target and argument. It updates preferences, starts
 * or stops services and activities, and always answers through result, turning any thrown
 * exception into a request_failed error. apply gathers event rows, tops them up from other
 * priorities and then attaches metadata. c converts a billing response into result objects,
 * caching each product before replying.
 */
package prilanor.dispatch

import M2.J_2
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Trace
import android.view.WindowManager
import com.google.android.gms.common.internal.Preconditions
import com.google.firebase.FirebaseCommonRegistrar
import com.google.firebase.auth.FirebaseAuth
import de.prilanor.privateapp.MainActivity
import de.prilanor.privateapp.ReceiverService
import de.prilanor.privateapp.RemoteAccessService
import de.prilanor.privateapp.ScreenShareService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.util.concurrent.ExecutorService
import l4.A_2
import l4.B_2
import l4.C_2
import l4.M_2
import l4.N_2
import l4.S_2
import l4.z_2
import qr.QrImages
import app.remote.MusicApps
import app.remote.PrilaNorBridge
import app.remote.PairingCodes

// Holds several small callbacks; kind selects which one a shared method runs.
class DispatchHandler(
  @JvmField val kind: Int,
  @JvmField val target: Any,
  @JvmField val argument: Any,
) : f3.a_2, MethodChannel.MethodCallHandler, F2.f, m1.b_2, l1.e_2 {

  /**
   * With kind 4, builds a name/value pair from the Context found in the container, choosing the
   * value by extractor.a. Any other kind runs component.e.a(container) inside a trace section
   * named by target.
   */
  override fun a(container: E2.p_2): Any? {
    when (this.kind) {
      4 -> {
        val name = this.target as String
        val extractor = this.argument as A2.i_2
        val context = container.a(Context::class.java) as Context
        // Cases 0 and 1 fall back to an empty string when applicationInfo is null. Case 2 tests
        // features in order and the first match wins, so a device reporting both television and
        // watch yields tv.
        val value: String = when (extractor.a) {
          0 -> {
            val info: ApplicationInfo? = context.applicationInfo
            if (info != null) info.targetSdkVersion.toString() else ""
          }
          1 -> {
            val info: ApplicationInfo? = context.applicationInfo
            if (info != null) info.minSdkVersion.toString() else ""
          }
          2 -> {
            if (context.packageManager.hasSystemFeature("android.hardware.type.television")) {
              "tv"
            } else if (context.packageManager.hasSystemFeature("android.hardware.type.watch")) {
              "watch"
            } else if (context.packageManager.hasSystemFeature("android.hardware.type.automotive")) {
              "auto"
            } else if (context.packageManager.hasSystemFeature("android.hardware.type.embedded")) {
              "embedded"
            } else {
              ""
            }
          }
          else -> {
            // getInstallerPackageName returns null when no installer is recorded, and the value is
            // then empty. Otherwise the name is passed through FirebaseCommonRegistrar.a.
            val installer: String? = context.packageManager.getInstallerPackageName(context.packageName)
            if (installer != null) FirebaseCommonRegistrar.a(installer) else ""
          }
        }
        return i3.a_2(name, value)
      }
      else -> {
        val name = this.target as String
        val component = this.argument as F2.c_2
        // The finally block keeps beginSection and endSection paired even when the call throws, so
        // the trace never holds an unclosed section.
        try {
          Trace.beginSection(name)
          return component.e.a(container)
        } finally {
          Trace.endSection()
        }
      }
    }
  }

  /**
   * o is the open SQLiteDatabase. The first query is capped at config.b rows, and later top-ups
   * only ask for what is left under that cap.
   */
  override fun apply(o: Any?): Any? {
    val store = this.target as l1.g_2
    val context = this.argument as e1.i_2
    val database = o as SQLiteDatabase
    val config = store.d
    val events = store.e(database, context, config.b)
    // Tops up from every other priority in declaration order until the cap is reached. For
    // example, with a cap of 10 and 7 events found, the next priority is asked for 3, and the loop
    // stops once remaining reaches 0.
    for (priority in b1.c_2.values()) {
      if (priority != context.c) {
        val remaining = config.b - events.size
        if (remaining <= 0) {
          break
        }
        // Each top-up query uses a fresh context that copies a and b from the original and changes
        // only the priority.
        val builder = e1.i_2.a()
        builder.L(context.a)
        if (priority == null) {
          throw NullPointerException("Null priority")
        }
        builder.d = priority
        builder.c = context.b
        events.addAll(store.e(database, builder.d(), remaining))
      }
    }
    val metadata = HashMap<Long, MutableSet<l1.f>>()
    // Joins the event ids into one IN list, so ids 4 and 9 give event_id IN (4,9).
    val selection = StringBuilder("event_id IN (")
    for (i in 0 until events.size) {
      selection.append((events[i] as l1.b_2).a)
      if (i < events.size - 1) {
        selection.append(',')
      }
    }
    selection.append(')')
    // Reads the metadata for all collected events in a single query rather than one query per
    // event.
    val cursor = database.query("event_metadata", arrayOf("event_id", "name", "value"), selection.toString(), null, null, null, null)
    try {
      while (cursor.moveToNext()) {
        val eventId = cursor.getLong(0)
        // Groups rows by event id, creating the set on the first row seen for that id.
        var entries = metadata[eventId]
        if (entries == null) {
          entries = HashSet()
          metadata.put(eventId, entries)
        }
        entries.add(l1.f(cursor.getString(1), cursor.getString(2)))
      }
    } finally {
      cursor.close()
    }
    // Replaces each event that has metadata with a copy whose payload gets every name/value entry
    // through builder.i. Events without metadata stay unchanged. The list iterator swaps elements
    // in place without disturbing the order.
    val iterator = events.listIterator()
    while (iterator.hasNext()) {
      val event = iterator.next() as l1.b_2
      val eventId = event.a
      if (!metadata.containsKey(eventId)) {
        continue
      }
      val builder = event.c.c()
      for (entry in metadata[eventId]!!) {
        builder.i(entry.a, entry.b)
      }
      iterator.set(l1.b_2(eventId, event.b, builder.k()))
    }
    return events
  }

  /**
   * Kind 0 forwards the provider to both callbacks, first and then second.
   */
  override fun b(provider: f3.b_2) {
    when (this.kind) {
      0 -> {
        val first = this.target as f3.a_2
        val second = this.argument as f3.a_2
        first.b(provider)
        second.b(provider)
      }
      else -> {
        // Other kinds add a listener built from executor and callback to the auth object's list d.
        // They then bring the refresher's counter a in line with that list's size.
        val executor = this.target as ExecutorService
        val callback = this.argument as J_2
        val authProvider = provider.get() as E2.a_2
        val listener = I2.b_2(executor, callback)
        val auth = authProvider as FirebaseAuth
        auth.d.add(listener)
        // The refresher is created lazily under the auth object's lock, so concurrent callers all
        // get the same instance.
        val refresher = synchronized(auth) {
          if (auth.r == null) {
            val app = auth.a
            Preconditions.checkNotNull(app)
            auth.r = E2.r_2(app)
          }
          auth.r
        }
        val size = auth.d.size
        // When a was 0 and listeners now exist, a is set to the size and b.a() runs unless c is
        // set. When the list is empty but a is nonzero, callback e is removed from the Handler d.
        // a is stored again at the end in every case.
        if (size > 0 && refresher.a == 0) {
          refresher.a = size
          if (refresher.a > 0 && !refresher.c) {
            refresher.b.a()
          }
        } else if (size == 0 && refresher.a != 0) {
          val handler = refresher.b
          handler.d.removeCallbacks(handler.e)
        }
        refresher.a = size
      }
    }
  }

  /**
   * Each returned product is put into plugin.f under its field c. A null details list skips
   * caching and yields an empty products list.
   */
  fun c(billingResult: Y0.e_2, response: U2.i_2) {
    val plugin = this.target as l4.l_2
    val callback = this.argument as l4.c_2
    val details = response.a as List<Y0.j_2>?
    if (details != null) {
      for (product in details) {
        plugin.f.put(product.c, product)
      }
    }
    val billingResponse = i2.b_2.x(billingResult)
    // Product type strings other than inapp and subs default to INAPP.
    val products = details?.map { product ->
      val productType = when (product.d) {
        "inapp" -> C_2.INAPP
        "subs" -> C_2.SUBS
        else -> C_2.INAPP
      }
      val oneTimeOffer = product.a()?.let { l4.w_2(it.a, it.c, it.b) }
      // mapNotNull drops null entries in k, while a null k leaves oneTimeOffers null.
      val oneTimeOffers = product.k?.mapNotNull { offer ->
        (offer as Y0.g_2?)?.let { l4.w_2(it.a, it.c, it.b) }
      }
      val subscriptionOffers = product.j?.map { offer ->
        val offerDetails = offer as Y0.i_2
        val phases = (offerDetails.d.b as ArrayList<*>).map { item ->
          val phase = item as Y0.h
          // Codes 1 and 2 map to infinite and finite recurring. Code 3 and any unknown code both
          // map to NON_RECURRING.
          val recurrenceMode = when (phase.f) {
            1 -> l4.J_2.INFINITE_RECURRING
            2 -> l4.J_2.FINITE_RECURRING
            3 -> l4.J_2.NON_RECURRING
            else -> l4.J_2.NON_RECURRING
          }
          z_2(phase.e, recurrenceMode, phase.b, phase.d, phase.a, phase.c)
        }
        // installmentPlan stays null when f is null.
        val installmentPlan = offerDetails.f?.let { l4.v_2(it.b, it.c) }
        M_2(offerDetails.a, offerDetails.b, offerDetails.c, offerDetails.e, phases, installmentPlan)
      }
      A_2(product.g, product.f, product.c, productType, product.e, oneTimeOffer, oneTimeOffers, subscriptionOffers)
    } ?: emptyList()
    // Each unfetched entry keeps only its field b, and a null list becomes empty.
    val unfetched = (response.b as Iterable<Y0.l_2>?)?.map { N_2(it.b) } ?: emptyList()
    // The callback is answered on every path, including when details is null.
    S_2.a(B_2(billingResponse, products, unfetched), callback)
  }

  override fun d(): Any? {
    when (this.kind) {
      // Kind 6 deletes the events with the given ids in one statement, and skips the statement
      // entirely when no id is given.
      6 -> {
        val uploader = this.target as k1.i_2
        val ids = this.argument as Iterable<*>
        val store = uploader.c as l1.g_2
        if (ids.iterator().hasNext()) {
          val sql = "DELETE FROM events WHERE _id in " + l1.g_2.h(ids)
          store.a().compileStatement(sql).execute()
        }
        return null
      }
      else -> {
        // Other kinds call f on the store once per map entry, passing the Int value widened to
        // Long, INVALID_PAYLOD and the string key. A value that is not an Int throws
        // ClassCastException.
        val uploader = this.target as k1.i_2
        for (entry in (this.argument as HashMap<*, *>).entries) {
          val store = uploader.i
          val count = (entry.value as Int).toLong()
          val key = entry.key as String
          (store as l1.g_2).f(count, h1.c_2.INVALID_PAYLOD, key)
        }
        return null
      }
    }
  }

  /**
   * Every branch must answer result exactly once. scanPairingQr is the exception: it parks result
   * on the activity. The bridge branches hand result on to bridge.handle.
   */
  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    val bridge = this.target as PrilaNorBridge
    val prefs = bridge.prefs
    val activity = this.argument as MainActivity
    val method = call.method
    try {
      when (method) {
        "stopReceiver" -> {
          // The enabled flag is cleared before the service is stopped.
          prefs.edit().putBoolean("enabled", false).apply()
          activity.stopService(Intent(activity, ReceiverService::class.java))
          result.success(null)
        }
        "accessibilitySettings" -> {
          activity.startActivity(Intent("android.settings.ACCESSIBILITY_SETTINGS"))
          result.success(null)
        }
        "liveAuthorize" -> {
          // A missing package or createdAt defaults to an empty string or 0.
          val packageName = bridge.liveRequest().data["package"]?.toString() ?: ""
          val createdAt = (bridge.liveRequest().data["createdAt"] as? Number)?.toLong() ?: 0L
          // The request must be fresh, come from the paired owner and target a permitted player.
          check(
            bridge.connection().isConnected() &&
              (bridge.now() - createdAt) in -1000L..120000L &&
              bridge.isUnlocked() &&
              bridge.pairedId().isNotEmpty() &&
              bridge.liveRequest().data["owner"] == bridge.pairedId() &&
              bridge.liveRequest().data["session"] == call.argument<Any>("session") &&
              prefs.getBoolean("remoteAccess", false) &&
              MusicApps.isPackageName(packageName) &&
              (MusicApps.knownPlayers.containsKey(packageName) ||
                (activity.getSharedPreferences("music_remote", 0).getStringSet("customPlayers", emptySet()) ?: emptySet())
                  .contains(packageName))
          )
          // Reached only when every condition holds; otherwise check throws IllegalStateException,
          // which the outer catch reports. The age window accepts a createdAt up to 1000 ms ahead
          // of now and up to 120000 ms behind it, so a request 130000 ms old is refused.
          result.success(true)
        }
        "setAnnouncement" -> {
          val sound = call.argument<String>("sound") ?: "none"
          // A sound outside the list throws IllegalArgumentException through require, and nothing
          // is saved. A missing argument means none.
          require(sound in listOf("none", "ding", "glass", "gong", "applause"))
          prefs.edit().putString("announcement", sound).apply()
          result.success(null)
        }
        "scanPairingQr" -> {
          // Only an unpaired receiver may scan, and only one scan may be pending at a time.
          check(bridge.role() == "receiver" && bridge.pairedId().isEmpty()) { "Bitte zuerst einen neuen Musik-Empfänger einrichten." }
          check(activity.pendingScanResult == null) { "Der QR-Scanner ist bereits geöffnet." }
          // result is kept on the activity instead of being answered here.
          activity.pendingScanResult = result
          // A value of 0 is PERMISSION_GRANTED. Without the permission, the camera permission is
          // requested with the activity's request code.
          if (activity.checkSelfPermission("android.permission.CAMERA") == 0) {
            try {
              activity.startQrScanner()
            } catch (e: Exception) {
              // If launching fails, the pending result is cleared before rethrowing. The outer
              // catch then answers it, and a later scan is not blocked by the guard above.
              activity.pendingScanResult = null
              throw e
            }
          } else {
            activity.requestPermissions(arrayOf("android.permission.CAMERA"), activity.cameraRequestCode)
          }
        }
        "pairingQr" -> {
          val code = call.argument<String>("code")
          // A null code is encoded as an empty string.
          val bitmap = QrImages.render("prilanor://pair/v1/" + PairingCodes.encode(code ?: ""))
          val stream = ByteArrayOutputStream()
          bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
          // The bitmap is recycled once compressed, because only the PNG bytes are returned.
          bitmap.recycle()
          result.success(stream.toByteArray())
        }
        "startReceiver" -> {
          // Requires a paired receiver and granted media access, checked in that order, so the
          // first failing message is the one reported.
          check(bridge.role() == "receiver" && bridge.pairedId().isNotEmpty()) { "Bitte zuerst ein Gerät verbinden." }
          check(bridge.mediaAccess.isGranted()) { "Bitte zuerst den Medienzugriff erlauben." }
          activity.startForegroundService(Intent(activity, ReceiverService::class.java))
          result.success(null)
        }
        "screenServiceStop" -> {
          activity.stopService(Intent(activity, ScreenShareService::class.java))
          result.success(null)
        }
        "getSkin" -> {
          result.success(activity.getSharedPreferences("music_remote_appearance", 0).getString("skin", "neon"))
        }
        "openPlayer" -> {
          // A missing launch intent becomes an error reply through the outer catch.
          val launchIntent = activity.packageManager.getLaunchIntentForPackage("com.google.android.apps.youtube.music")
            ?: throw IllegalStateException("Bitte YouTube Music auf diesem Gerät öffnen.")
          activity.startActivity(launchIntent)
          result.success(null)
        }
        "notificationPermission" -> {
          // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions just
          // report success.
          if (Build.VERSION.SDK_INT >= 33) {
            activity.requestPermissions(arrayOf("android.permission.POST_NOTIFICATIONS"), 30)
          }
          result.success(null)
        }
        "screenServiceReady" -> {
          result.success(ScreenShareService.ready)
        }
        "screenServiceStart" -> {
          // Screen sharing needs the bridge unlocked, the remoteAccess preference set and a live
          // RemoteAccessService instance.
          check(bridge.isUnlocked() && prefs.getBoolean("remoteAccess", false) && RemoteAccessService.instance != null)
          // continuous is true only when the argument is exactly true; null or any other value
          // sends false.
          activity.startForegroundService(
            Intent(activity, ScreenShareService::class.java)
              .putExtra("continuous", call.argument<Any>("continuous") == true)
          )
          result.success(null)
        }
        "openSelectedPlayer" -> {
          val packageName = call.argument<String>("package") ?: ""
          // Uses the same allow-list as liveAuthorize: known players plus the user's customPlayers
          // set.
          require(
            MusicApps.isPackageName(packageName) &&
              (MusicApps.knownPlayers.containsKey(packageName) ||
                (activity.getSharedPreferences("music_remote", 0).getStringSet("customPlayers", emptySet()) ?: emptySet())
                  .contains(packageName))
          )
          val launchIntent = activity.packageManager.getLaunchIntentForPackage(packageName)
          // Fails when the package has no launchable activity.
          check(launchIntent != null)
          activity.startActivity(launchIntent)
          result.success(null)
        }
        "getAnnouncement" -> {
          result.success(prefs.getString("announcement", "none"))
        }
        "liveNetworkBind" -> {
          // The bridge answers result first. The keep-screen-on flag is then set only while a
          // controller is active, and is left alone for the talk client.
          bridge.handle(method, call.arguments as? Map<String, Any?> ?: emptyMap(), result)
          if (call.argument<Any>("client") != "talk") {
            if (call.argument<Any>("active") == true && bridge.role() == "controller") {
              activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
              activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
          }
        }
        "setSkin" -> {
          val skin = call.argument<String>("skin") ?: "neon"
          // Unlisted skins are refused by require and nothing is saved. A missing argument means
          // neon.
          require(skin in listOf("neon", "sunset", "retro", "classic"))
          activity.getSharedPreferences("music_remote_appearance", 0).edit().putString("skin", skin).apply()
          result.success(null)
        }
        "mediaSettings" -> {
          activity.startActivity(Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"))
          result.success(null)
        }
        "privacyWebsite" -> {
          activity.startActivity(Intent("android.intent.action.VIEW", Uri.parse("https://vendor.example/music-remote/privacy.html")))
          result.success(null)
        }
        "batterySettings" -> {
          activity.startActivity(Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"))
          result.success(null)
        }
        "supportEmail", "deletionEmail" -> {
          // Both email actions share this branch. Only the deletion mail includes the bridge's
          // device id in its body.
          val deletion = method == "deletionEmail"
          val subject = if (deletion) "Music Remote – Datenlöschung" else "Music Remote – Support"
          val body = if (deletion) {
            "Bitte löscht meine Music-Remote-Gerätekennung und die zugehörigen Serverdaten.\n\nGerätekennung: " + bridge.deviceId() + "\n"
          } else {
            "Music Remote 1.6.6\n\nMeine Frage:\n"
          }
          // Uri.encode percent-encodes the subject and body, so spaces, line breaks and non-ASCII
          // letters survive inside the mailto query.
          val uri = Uri.parse("mailto:support@vendor.example?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body))
          activity.startActivity(Intent("android.intent.action.SENDTO", uri))
          result.success(null)
        }
        else -> bridge.handle(method, call.arguments as? Map<String, Any?> ?: emptyMap(), result)
      }
    } catch (e: Exception) {
      // Any exception from a branch ends up here, including failed check and require calls. A null
      // message is replaced by a fixed fallback text.
      result.error("request_failed", e.message ?: "Aktion nicht möglich.", null)
    }
  }
}
