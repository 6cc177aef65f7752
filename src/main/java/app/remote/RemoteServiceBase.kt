package app.remote

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** The screen service that screenServiceStop and RemoteAccess.stop end; this version starts none. */
open class RemoteServiceBase : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
