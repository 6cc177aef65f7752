package de.prilanor.privateapp

import android.service.notification.NotificationListenerService

/** The notification listener whose access grant lets MediaPlayerController reach media sessions. */
class MediaAccessService : NotificationListenerService()
