package me.vellafen.plugins.ad

import io.flutter.embedding.engine.plugins.FlutterPlugin

/**
 * Registered with the other plugins. It opens no channel, so attaching and detaching do nothing.
 */
class AdManagerPlugin : FlutterPlugin {
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    }
}
