// Stand-in for Flutter's generated plugin registrant (not served by any registry): the app has no
// Flutter plugins here, so it registers nothing.
package io.flutter.plugins

import io.flutter.embedding.engine.FlutterEngine

object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {}
}
