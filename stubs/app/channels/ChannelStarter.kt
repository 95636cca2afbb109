// Stand-in for a Flutter plugin's channel starter: start() sets the plugin's handler on its
// method channel, so calls from Dart reach it from then on.
package channels

import io.flutter.plugin.common.MethodChannel

class ChannelStarter(private val channel: MethodChannel, private val handler: MethodChannel.MethodCallHandler) {
    fun start() = channel.setMethodCallHandler(handler)
}
