// Stand-in for Flutter's Android embedding (not served by any registry): the engine with its Dart
// executor, whose messenger joins the method channels to whoever plays Dart, and its platform views.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformViewsController

class FlutterEngine {
    val dartExecutor = DartExecutor()
    val platformViewsController = PlatformViewsController()
}

class DartExecutor : BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** Whoever plays Dart sees here each call that Android sends to Dart. */
    var dart: ((channel: String, call: MethodCall) -> Unit)? = null

    val binaryMessenger: BinaryMessenger
        get() = this

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun send(channel: String, call: MethodCall) {
        // Passes the unencoded call to the dart hook, or drops it when none is set; Flutter's
        // messenger sends encoded bytes.
        dart?.invoke(channel, call)
    }

    /** Dart's side: hands a call to the channel's handler; a channel without one does not implement it. */
    fun dispatch(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
