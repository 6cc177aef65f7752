/*
 * Runs as a foreground service with an ongoing low-importance notification. It marks the shared
 * PairingRepository active when created and inactive when destroyed, so the receiver counts as
 * active for exactly this service's lifetime.
 */
package de.prilanor.privateapp

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.remote.PairingRepository

/** Keeps the receiver active, in the foreground, for as long as it runs. */
class ReceiverService : Service() {
    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel(CHANNEL, "Musik-Empfänger", NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle("Musik-Empfänger ist aktiv")
            .setOngoing(true)
            .build()
        startForeground(1, notification)
        // This is the same lookup-or-create as in MainActivity, so whichever starts first creates
        // the single instance.
        val repository = PairingRepository.instance ?: PairingRepository(applicationContext).also { PairingRepository.instance = it }
        repository.setActive(true)
    }

    override fun onDestroy() {
        // If no repository exists, nothing was ever set active, so there is nothing to reset.
        PairingRepository.instance?.setActive(false)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val CHANNEL = "receiver"
    }
}
