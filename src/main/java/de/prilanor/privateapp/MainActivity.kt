/*
 * Connects Flutter to the process-wide PairingRepository. Method calls go to PluginTask, and the
 * event channel's sink is handed to the repository so that it can push state. This activity also
 * finishes the scanPairingQr flow, which runs in order through the camera permission result, then
 * startQrScanner, then onActivityResult. pendingResult holds the one waiting call until one of
 * those steps answers it, and it is cleared before each answer.
 */
package de.prilanor.privateapp

import android.content.Intent
import android.content.pm.PackageManager
import app.bridge.PluginTask
import app.remote.PairingCodes
import app.remote.PairingRepository
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

/**
 * Serves the Flutter side: the method channel through PluginTask and the state stream from the one
 * PairingRepository. QR codes are scanned by a scanner app, asked for its result by intent.
 */
class MainActivity : FlutterActivity() {
    /** The scanPairingQr call that waits for the camera permission or the scanner's answer. */
    var pendingResult: MethodChannel.Result? = null
    /**
     * A permission result with any other request code is ignored and leaves pendingResult waiting;
     * it differs from SCAN_REQUEST so the two callbacks cannot be confused.
     */
    val permissionRequestCode = 31
    private lateinit var repository: PairingRepository

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Looks up or creates the one shared repository, the same way ReceiverService does, so the
        // activity and the service act on the same state; it is built with applicationContext
        // because the instance outlives this activity.
        repository = PairingRepository.instance ?: PairingRepository(applicationContext).also { PairingRepository.instance = it }
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        MethodChannel(messenger, METHODS).setMethodCallHandler(PluginTask(0, repository, this))
        EventChannel(messenger, STATE).setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                repository.eventSink = events
                // A new listener gets the current state at once instead of waiting for the next
                // change.
                repository.pushState()
            }

            override fun onCancel(arguments: Any?) {
                // Without a sink the repository has nowhere to push, so events stop once Flutter
                // cancels.
                repository.eventSink = null
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, not only on first start.
        repository.refresh()
    }

    fun startQrScanner() {
        // Throws when no installed app handles SCAN_ACTION; onRequestPermissionsResult catches
        // that and answers the waiting call with an error.
        startActivityForResult(Intent(SCAN_ACTION).putExtra("SCAN_MODE", "QR_CODE_MODE"), SCAN_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val result = pendingResult ?: return
        // The request code is checked before pendingResult is cleared, so an unrelated activity
        // result leaves the scan call waiting.
        if (requestCode != SCAN_REQUEST) return
        pendingResult = null
        // A cancelled scan answers no code.
        if (resultCode != RESULT_OK) return result.success(null)
        try {
            // A payload that is not a pairing link, such as an https URL, makes the parser throw,
            // and its message is sent back as request_failed.
            result.success(PairingCodes.parsePairingPayload(data?.getStringExtra("SCAN_RESULT").orEmpty()))
        } catch (exception: IllegalArgumentException) {
            result.error("request_failed", exception.message, null)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val result = pendingResult ?: return
        if (requestCode != permissionRequestCode) return
        // An empty grantResults, as from an interrupted request, counts as a refusal.
        if (grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) {
            pendingResult = null
            return result.error("request_failed", "Bitte den Kamerazugriff erlauben.", null)
        }
        try {
            // With the camera granted the call stays pending; onActivityResult answers it once the
            // scanner returns.
            startQrScanner()
        } catch (exception: Exception) {
            pendingResult = null
            result.error("request_failed", exception.message ?: "Aktion nicht möglich.", null)
        }
    }

    companion object {
        const val METHODS = "music_remote/methods"
        const val STATE = "music_remote/state"
        const val SCAN_ACTION = "com.google.zxing.client.android.SCAN"
        /**
         * The request code for the scanner activity, checked in onActivityResult.
         */
        const val SCAN_REQUEST = 32
    }
}
