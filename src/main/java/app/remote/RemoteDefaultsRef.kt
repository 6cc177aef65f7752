package app.remote

import com.google.firebase.database.ChildEventListener

/** Holds the receiver's request-queue listener while AdvancedRelay is attached. */
class RemoteDefaultsRef {
    var element: ChildEventListener? = null
}
