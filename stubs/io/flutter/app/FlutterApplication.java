// Stand-in for the Flutter engine/embedding (the host, not served here): the app's Application base.
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}
