// Stand-in for the Flutter engine/embedding (the host, not served here): carries method calls between the app and Dart by channel name.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    void send(String channel, MethodCall call);
}
