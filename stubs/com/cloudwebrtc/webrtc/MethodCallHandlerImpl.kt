// Compile stand-in for another library's class (package com.cloudwebrtc.webrtc); only the members that the built files use.
package com.cloudwebrtc.webrtc

import org.webrtc.MediaStreamTrack

class MethodCallHandlerImpl {
    companion object {
        @JvmStatic
        fun a(handler: MethodCallHandlerImpl, a: String?, b: String?, track: MediaStreamTrack?, c: String?) {}
    }
}
