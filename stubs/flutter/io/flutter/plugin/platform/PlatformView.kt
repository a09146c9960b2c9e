// Stand-in for Flutter's Android embedding (not served by any registry): platform views, their
// factories and the registry through which Dart creates them by type.
package io.flutter.plugin.platform

import android.content.Context
import android.view.View
import io.flutter.plugin.common.StandardMessageCodec

interface PlatformView {
    fun getView(): View?

    fun dispose()
}

/**
 * Only kept: Flutter decodes creation arguments with this codec before create, but createView here
 * passes them untouched.
 */
abstract class PlatformViewFactory(val createArgsCodec: StandardMessageCodec?) {
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}

class PlatformViewRegistry {
    private val factories = HashMap<String, PlatformViewFactory>()

    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean =
        factories.putIfAbsent(viewTypeId, factory) == null

    /** Dart's side: creates a view of a registered type, as the engine does for an AndroidView. */
    fun createView(context: Context, viewTypeId: String, viewId: Int, args: Any?): PlatformView =
        factories[viewTypeId]?.create(context, viewId, args)
            ?: throw IllegalArgumentException("No factory registered for view type $viewTypeId")
}

class PlatformViewsController {
    val registry = PlatformViewRegistry()
}
