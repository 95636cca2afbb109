// Stand-in for the Flutter engine's DartExecutor. There is no Dart VM: the host side plays Dart.
// It sends calls to the app's channels with call(), and sees each call the app makes to Dart
// through the dartListener (or in dartCalls when none is set).
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class DartExecutor : BinaryMessenger {
    class DartCall(val channel: String, val call: MethodCall)

    val binaryMessenger: BinaryMessenger get() = this
    private val handlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()
    val dartCalls = CopyOnWriteArrayList<DartCall>()
    var dartListener: ((DartCall) -> Unit)? = null

    override fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun toDart(channel: String, call: MethodCall, callback: MethodChannel.Result?) {
        val c = DartCall(channel, call)
        dartCalls.add(c)
        dartListener?.invoke(c)
    }

    /** Dart's side: a call on a channel; a channel with no handler answers notImplemented. */
    fun call(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = handlers[channel] ?: return result.notImplemented()
        handler.onMethodCall(call, result)
    }
}
