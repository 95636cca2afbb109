// Stand-in for the Flutter engine's MethodChannel: a named channel between the app and Dart.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, val name: String) {

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setHandler(name, handler)

    fun invokeMethod(method: String, arguments: Any?, callback: Result?) =
        messenger.toDart(name, MethodCall(method, arguments), callback)
}
