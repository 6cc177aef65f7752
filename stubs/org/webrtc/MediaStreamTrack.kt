// Compile stand-in for another library's class (package org.webrtc); only the members that the built files use.
package org.webrtc

class MediaStreamTrack
