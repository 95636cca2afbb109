// Stand-in for the Flutter engine's BinaryMessenger: the link between the app's method channels
// and Dart. The app registers handlers by channel name and sends calls to Dart through it.
package io.flutter.plugin.common

interface BinaryMessenger {
    fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?)
    fun toDart(channel: String, call: MethodCall, callback: MethodChannel.Result?)
}
