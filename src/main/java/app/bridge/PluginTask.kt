/*
 * Puts several unrelated callbacks on one class whose constructor captures a kind selector and two
 * untyped values, which each method casts to the types it needs. The container lookup either
 * reports an app or device attribute or runs a component factory inside a trace section. The
 * SQLite callback loads records and attaches their metadata rows. The provider callback either
 * forwards to two handlers or registers a listener and syncs a refresh counter. The method channel
 * handler serves platform requests from the UI layer, d deletes or marks stored rows, and
 * queryProducts converts billing details into result objects for a listener.
 */
package app.bridge

import M2.G_2
import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Trace
import android.provider.Settings
import app.qr.QrBitmaps
import app.remote.MusicApps
import app.remote.PairingCodes
import app.remote.PairingRepository
import app.remote.RemoteServiceBase
import com.google.android.gms.common.internal.D_2
import com.google.firebase.FirebaseCommonRegistrar
import com.google.firebase.auth.FirebaseAuth
import de.prilanor.privateapp.MainActivity
import de.prilanor.privateapp.ReceiverService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.util.concurrent.ExecutorService
import l4.A_2
import l4.B_2
import l4.I_2
import l4.L_2
import l4.M_2
import l4.Q_2
import l4.y_2
import l4.z_2

/**
 * Shared holder for several callbacks; [kind] selects which behaviour the callback methods run
 * with the captured [first] and [second] values.
 */
class PluginTask(
    @JvmField val kind: Int,
    @JvmField val first: Any,
    @JvmField val second: Any
) : f3.a_2, MethodChannel.MethodCallHandler, F2.f, m1.b_2, l1.e_2 {

    /**
     * With kind 4, first is a name and second a request whose a field picks the attribute, and the
     * name and value are passed to i3.a_2. Any other kind treats second as F2.c_2 and calls its
     * e.a with the container between Trace.beginSection and Trace.endSection, so the section is
     * closed even when that call throws.
     */
    override fun a(container: E2.p_2): Any? = when (kind) {
        4 -> {
            val name = first as String
            val request = second as A2.i_2
            val context = container.a(Context::class.java) as Context
            // request.a selects which attribute of the app or device is reported
            val value = when (request.a) {
                0 -> {
                    // applicationInfo is typed as nullable here, so a missing value yields an
                    // empty string instead of throwing.
                    val applicationInfo: ApplicationInfo? = context.applicationInfo
                    if (applicationInfo != null) applicationInfo.targetSdkVersion.toString() else ""
                }
                1 -> {
                    val applicationInfo: ApplicationInfo? = context.applicationInfo
                    // Same null handling as case 0, but reports minSdkVersion instead of
                    // targetSdkVersion.
                    if (applicationInfo != null) applicationInfo.minSdkVersion.toString() else ""
                }
                // Features are tested in a fixed order and the first match wins, so a device that
                // reports several of them gets only the earliest label; a device reporting none of
                // the four gets an empty string.
                2 -> if (context.packageManager.hasSystemFeature("android.hardware.type.television")) {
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
                else -> {
                    // getInstallerPackageName returns null when no installer is recorded, which
                    // maps to an empty string; a non-null name is passed through
                    // FirebaseCommonRegistrar.a before being reported.
                    val installerPackageName = context.packageManager.getInstallerPackageName(context.packageName)
                    if (installerPackageName != null) FirebaseCommonRegistrar.a(installerPackageName) else ""
                }
            }
            i3.a_2(name, value)
        }
        else -> {
            val name = first as String
            val task = second as F2.c_2
            try {
                Trace.beginSection(name)
                task.e.a(container)
            } finally {
                Trace.endSection()
            }
        }
    }

    /**
     * Loads records for storedConfig up to the limit limits.b, tops the list up with records from
     * configs that differ only in priority, and then merges metadata rows into each record. The
     * list returned is the one from the first dao.e call, extended and updated in place.
     */
    override fun apply(args: Any): Any {
        val dao = first as l1.g_2
        val storedConfig = second as e1.i_2
        val db = args as SQLiteDatabase

        val limits = dao.d
        val loaded = dao.e(db, storedConfig, limits.b)

        // Each priority other than the stored one is tried in enum order until the limit is
        // reached. For example, a limit of 10 with 4 records already loaded leaves 6, so the next
        // query asks for at most 6.
        for (priority in b1.c_2.values()) {
            if (priority == storedConfig.c) continue
            val remaining = limits.b - loaded.size
            if (remaining <= 0) break
            // The new config copies field a and field b from storedConfig and swaps in the current
            // priority.
            val contextBuilder = e1.i_2.a()
            contextBuilder.K(storedConfig.a)
            if (priority == null) {
                throw NullPointerException("Null priority")
            }
            contextBuilder.d = priority
            contextBuilder.c = storedConfig.b
            loaded.addAll(dao.e(db, contextBuilder.e(), remaining))
        }

        // Each event id gathers its name and value pairs in its own set.
        val payloadsByEventId = HashMap<Long, MutableSet<l1.f>>()
        // For example, record ids 3, 7 and 9 produce event_id IN (3,7,9), with a comma after every
        // id except the last.
        val where = buildString {
            append("event_id IN (")
            for (index in 0 until loaded.size) {
                append(loaded[index].a)
                if (index < loaded.size - 1) {
                    append(',')
                }
            }
            append(')')
        }

        // Only the where clause is passed; selection args, grouping, having and ordering are all
        // null, so rows come back in no defined order.
        db.query(
            "event_metadata",
            arrayOf("event_id", "name", "value"),
            where,
            null,
            null,
            null,
            null
        ).let { cursor ->
            try {
                while (cursor.moveToNext()) {
                    val eventId = cursor.getLong(0)
                    payloadsByEventId.getOrPut(eventId) { HashSet() }.add(
                        l1.f(cursor.getString(1), cursor.getString(2))
                    )
                }
            } finally {
                // Closing in finally releases the cursor even if reading a row throws.
                cursor.close()
            }
        }

        // A list iterator lets each record be replaced at its own position with set, so the order
        // stays intact and no second list is needed.
        val iterator = loaded.listIterator()
        while (iterator.hasNext()) {
            val record = iterator.next()
            val recordId = record.a
            // Records with no metadata rows are left unchanged.
            if (recordId !in payloadsByEventId) continue

            // A builder is obtained from record.c, each pair is added with i, and the result of k
            // replaces c in a new l1.b_2 that keeps the same id and b.
            val builder = record.c.c()
            for (pair in payloadsByEventId[recordId]!!) {
                builder.i(pair.a, pair.b)
            }
            iterator.set(
                l1.b_2(recordId, record.b, builder.k())
            )
        }

        return loaded
    }

    /**
     * With kind 0, the provider is forwarded to both captured handlers, first then second.
     * Otherwise, the provider's value is cast to FirebaseAuth, an adapter around the executor and
     * handler is appended to auth.d, and the refresh counter is synced to that list's size.
     */
    override fun b(provider: f3.b_2) {
        when (kind) {
            0 -> {
                val firstHandler = first as f3.a_2
                val secondHandler = second as f3.a_2
                firstHandler.b(provider)
                secondHandler.b(provider)
            }
            else -> {
                val executor = first as ExecutorService
                val handler = second as G_2
                val user = provider.get() as E2.a_2
                val adapter = I2.b_2(executor, handler)

                val auth = user as FirebaseAuth
                auth.d.add(adapter)

                val refresher: E2.r_2
                // auth.r is created lazily under the auth lock, so concurrent callers end up
                // sharing one instance.
                synchronized(auth) {
                    if (auth.r == null) {
                        val app = auth.a
                        D_2.h(app)
                        auth.r = E2.r_2(app)
                    }
                    refresher = auth.r
                }

                // For example, when the first adapter is added, total becomes 1 while refresher.a
                // is 0, so a is set to 1 and b.a() runs if c is false. When the list is empty but
                // a was non-zero, callback b.e is removed from b.d.
                val total = auth.d.size
                if (total > 0 && refresher.a == 0) {
                    refresher.a = total
                    if (refresher.a > 0 && !refresher.c) {
                        refresher.b.a()
                    }
                } else if (total == 0 && refresher.a != 0) {
                    val refreshHandler = refresher.b
                    refreshHandler.d.removeCallbacks(refreshHandler.e)
                }
                // Assigned on every path, so a always matches the list size after this call,
                // including when neither branch above ran.
                refresher.a = total
            }
        }
    }

    /**
     * Handles a fixed set of method names directly, and each branch answers result at most once
     * before returning; unknown names fall through to the repository. Any exception thrown inside,
     * including those from require and error, is reported as request_failed with the exception
     * message or a fixed fallback text.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val plugin = first as PairingRepository
        val activity = second as MainActivity
        try {
            when (call.method) {
                "privacyWebsite" -> {
                    // Opens the privacy page in whichever app handles ACTION_VIEW for that
                    // address.
                    activity.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://app-site.example/music-remote/privacy.html"))
                    )
                    result.success(null)
                    return
                }
                "supportEmail", "deletionEmail" -> {
                    // Both method names share one mailto path; only the deletion variant includes
                    // the repository's uid in the body.
                    val deletion = call.method == "deletionEmail"
                    val subject = if (deletion) "Music Remote – Datenlöschung" else "Music Remote – Support"
                    val body = if (deletion) {
                        "Bitte löscht meine Music-Remote-Gerätekennung und die zugehörigen Serverdaten.\n\n" +
                            "Gerätekennung: ${plugin.getUid()}\n"
                    } else {
                        "Music Remote 1.4.0\n\nMeine Frage:\n"
                    }
                    // Subject and body are percent-encoded with Uri.encode, so spaces, newlines
                    // and non-ASCII characters survive in the mailto query.
                    val uri = Uri.parse(
                        "mailto:support@app-site.example?subject=${Uri.encode(subject)}&body=${Uri.encode(body)}"
                    )
                    // If no app can handle the intent, startActivity throws and the catch below
                    // reports the error.
                    activity.startActivity(Intent(Intent.ACTION_SENDTO, uri))
                    result.success(null)
                    return
                }
                "mediaSettings" -> {
                    activity.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
                    result.success(null)
                    return
                }
                "accessibilitySettings" -> {
                    activity.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
                    result.success(null)
                    return
                }
                "batterySettings" -> {
                    activity.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                    result.success(null)
                    return
                }
                "notificationPermission" -> {
                    // POST_NOTIFICATIONS only exists from API 33, so older versions skip the
                    // request. Success is returned immediately and does not reflect the user's
                    // choice.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        activity.requestPermissions(
                            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                            30
                        )
                    }
                    result.success(null)
                    return
                }
                "openPlayer" -> {
                    // A missing launch intent throws, and the catch turns it into an error
                    // carrying that message.
                    val intent = activity.packageManager.getLaunchIntentForPackage("com.google.android.apps.youtube.music")
                        ?: throw IllegalStateException("Bitte YouTube Music auf diesem Gerät öffnen.")
                    activity.startActivity(intent)
                    result.success(null)
                    return
                }
                "openSelectedPlayer" -> {
                    val packageName = call.argument<String>("package").orEmpty()
                    // Only packages listed in MusicApps.names may be launched. Any other
                    // package throws, and the error is reported through the catch below.
                    require(packageName in MusicApps.names)
                    // error throws an IllegalStateException when an allowed package has no launch
                    // intent on this device.
                    val intent = activity.packageManager.getLaunchIntentForPackage(packageName)
                        ?: error("Check failed.")
                    activity.startActivity(intent)
                    result.success(null)
                    return
                }
                "screenServiceReady" -> {
                    // Always reports false.
                    result.success(false)
                    return
                }
                // Starting the screen service is always rejected.
                "screenServiceStart" -> error("Check failed.")
                "screenServiceStop" -> {
                    // Stops RemoteServiceBase and answers success whether or not it was running.
                    activity.stopService(Intent(activity, RemoteServiceBase::class.java))
                    result.success(null)
                    return
                }
                "startReceiver" -> {
                    // Starting requires the receiver role and a non-empty owner, and then
                    // notification access; each unmet condition throws with its own message.
                    if (plugin.getRole() == "receiver" && plugin.getOwner().isNotEmpty()) {
                        if (plugin.mediaAccess.hasNotificationAccess()) {
                            val intent = Intent(activity, ReceiverService::class.java)
                            activity.startForegroundService(intent)
                            result.success(null)
                            return
                        }
                        throw IllegalStateException("Bitte zuerst den Medienzugriff erlauben.")
                    }
                    throw IllegalStateException("Bitte zuerst ein Gerät verbinden.")
                }
                "stopReceiver" -> {
                    // The enabled flag is cleared before the service stops, and apply writes it
                    // asynchronously.
                    plugin.prefs.edit().putBoolean("enabled", false).apply()
                    activity.stopService(Intent(activity, ReceiverService::class.java))
                    result.success(null)
                    return
                }
                "scanPairingQr" -> {
                    // Scanning is only allowed for a receiver without an owner. The result is
                    // stored in activity.pendingResult and is not answered in this method, so a
                    // non-null value means a scan is already in progress and the new call is
                    // rejected.
                    if (plugin.getRole() == "receiver" && plugin.getOwner().isEmpty()) {
                        if (activity.pendingResult != null) {
                            throw IllegalStateException("Der QR-Scanner ist bereits geöffnet.")
                        }
                        activity.pendingResult = result
                        if (activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            try {
                                activity.startQrScanner()
                                return
                            } catch (exception: Exception) {
                                // Clearing pendingResult before rethrowing lets the outer catch
                                // answer result without leaving a stale entry that would block the
                                // next scan.
                                activity.pendingResult = null
                                throw exception
                            }
                        }
                        // Without camera permission, the request is issued with the activity's own
                        // request code, and the method returns without answering result.
                        activity.requestPermissions(
                            arrayOf(Manifest.permission.CAMERA),
                            activity.permissionRequestCode
                        )
                        return
                    }
                    throw IllegalStateException("Bitte zuerst einen neuen Musik-Empfänger einrichten.")
                }
                "pairingQr" -> {
                    // A missing code argument becomes an empty string, and the code is normalized
                    // before being embedded in the pairing URI.
                    val code = PairingCodes.normalizePairingCode(call.argument<String>("code").orEmpty())
                    val bitmap = QrBitmaps.create("prilanor://pair/v1/$code")
                    val stream = ByteArrayOutputStream()
                    // PNG is lossless, so the quality value 100 has no effect. The bitmap is
                    // recycled right after compression because only the bytes are sent back.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                    bitmap.recycle()
                    result.success(stream.toByteArray())
                    return
                }
            }

            // All other methods are handled by the plugin itself.
            val arguments = call.arguments as? Map<String, Any?>
            // Arguments that are not a map, including null, are replaced with an empty map.
            plugin.onMethodCall(call.method, arguments ?: emptyMap(), result)
        } catch (exception: Exception) {
            result.error(
                "request_failed",
                exception.message ?: "Aktion nicht möglich.",
                null
            )
        }
    }

    /**
     * With kind 6, the given events are deleted from the events table in one statement, which is
     * skipped when the iterable is empty. Any other kind calls f on owner.i for each map entry,
     * passing the Int value widened to a long, INVALID_PAYLOD and the String key. Both branches
     * return null.
     */
    override fun d(): Any? = when (kind) {
        6 -> {
            val owner = first as k1.i_2
            val events = second as Iterable<*>
            val store = owner.c as l1.g_2
            if (events.iterator().hasNext()) {
                // The text returned by l1.g_2.h(events) is appended directly after in to complete
                // the statement.
                val statement = "DELETE FROM events WHERE _id in " + l1.g_2.h(events)
                store.a().compileStatement(statement).execute()
            }
            null
        }
        else -> {
            val owner = first as k1.i_2
            val entries = (second as HashMap<*, *>).entries
            for ((key, value) in entries) {
                val store = owner.i
                (store as l1.g_2).f(
                    (value as Int).toLong(),
                    h1.c_2.INVALID_PAYLOD,
                    key as String
                )
            }
            null
        }
    }

    /**
     * Caches each detail in controller.f keyed by item.c. It then maps the details to z_2 objects
     * and the unfetched entries to M_2 objects, and hands both lists with the wrapped billing
     * result to Q_2.a along with the listener. A null details.a or details.b yields an empty list
     * in place of that list.
     */
    fun queryProducts(billingResult: Y0.e_2, details: U2.j_2) {
        val controller = first as l4.l_2
        val listener = second as l4.c_2

        val detailList = details.a as List<Y0.j_2>?
        if (detailList != null) {
            for (item in detailList) {
                // A later entry with the same item.c overwrites an earlier one.
                controller.f[item.c] = item
            }
        }

        val wrapped = T4.b_2.x(billingResult)

        val products: List<z_2> = if (detailList != null) {
            buildList(detailList.size) {
                for (item in detailList) {
                    val description = item.g
                    val name = item.f
                    val productId = item.c
                    val productType = item.d
                    // Only the exact strings inapp and subs are told apart; any other type falls
                    // back to INAPP.
                    val mappedType = when {
                        productType == "inapp" -> B_2.INAPP
                        productType == "subs" -> B_2.SUBS
                        else -> B_2.INAPP
                    }
                    val title = item.e
                    val optional = item.a()
                    // A null optional gives a null default price rather than an empty price
                    // object.
                    val defaultPrice = if (optional == null) {
                        null
                    } else {
                        l4.v_2(optional.a, optional.c, optional.b)
                    }
                    val offers = item.k
                    val mappedOffers = if (offers == null) {
                        null
                    } else {
                        val converted = ArrayList<l4.v_2>()
                        // Null entries are dropped, so the converted list can be shorter than the
                        // source; for example, three offers with one null give two prices.
                        for (nullableOffer in offers) {
                            val offer = nullableOffer as Y0.g_2?
                            val value = if (offer == null) {
                                null
                            } else {
                                l4.v_2(offer.a, offer.c, offer.b)
                            }
                            if (value != null) {
                                converted.add(value)
                            }
                        }
                        converted
                    }
                    val subscriptionOffers = item.j
                    val mappedSubscriptions = if (subscriptionOffers == null) {
                        null
                    } else {
                        buildList<L_2>(subscriptionOffers.size) {
                            for (offer in subscriptionOffers) {
                                val basePlanId = offer.a
                                val offerId = offer.b
                                val offerToken = offer.c
                                val tags = offer.e
                                val phaseCollection = offer.d
                                val phaseList = phaseCollection.b as ArrayList<Y0.h>
                                val mappedPhases = buildList(phaseList.size) {
                                    for (phase in phaseList) {
                                        val billingCycleCount = phase.e
                                        val recurrenceMode = phase.f
                                        // Modes 1, 2 and 3 map to infinite, finite and
                                        // non-recurring; any other value is also treated as
                                        // non-recurring.
                                        val recurrence = when (recurrenceMode) {
                                            1 -> I_2.INFINITE_RECURRING
                                            2 -> I_2.FINITE_RECURRING
                                            3 -> I_2.NON_RECURRING
                                            else -> I_2.NON_RECURRING
                                        }
                                        add(
                                            y_2(
                                                billingCycleCount,
                                                recurrence,
                                                phase.b,
                                                phase.d,
                                                phase.a,
                                                phase.c
                                            )
                                        )
                                    }
                                }
                                // A missing installment gives null; otherwise only its b and c
                                // fields are kept.
                                val installment = offer.f
                                add(
                                    L_2(
                                        basePlanId,
                                        offerId,
                                        offerToken,
                                        tags,
                                        mappedPhases,
                                        if (installment == null) null else {
                                            l4.u_2(installment.b, installment.c)
                                        }
                                    )
                                )
                            }
                        }
                    }
                    add(
                        z_2(
                            description,
                            name,
                            productId,
                            mappedType,
                            title,
                            defaultPrice,
                            mappedOffers,
                            mappedSubscriptions
                        )
                    )
                }
            }
        } else {
            emptyList()
        }

        val unfetched = details.b
        val unfetchedProducts = if (unfetched != null) {
            buildList {
                for (item in unfetched) {
                    // Only item.b is carried over for each unfetched product.
                    add(M_2(item.b))
                }
            }
        } else {
            emptyList()
        }

        // The listener always gets one A_2 holding the wrapped result and both lists, even when
        // both lists are empty.
        Q_2.a(A_2(wrapped, products, unfetchedProducts), listener)
    }
}
