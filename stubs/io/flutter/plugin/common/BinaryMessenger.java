// Host stand-in for Flutter's embedding (not served here). The real messenger carries encoded
// bytes between Dart and the platform; this one keeps the handler object that each channel
// registers, so that the Dart side of a test or of the start example calls it directly.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, Object handler);

    /** The handler registered on the channel, as the Dart side reaches it; null when none is. */
    Object getMessageHandler(String channel);
}
