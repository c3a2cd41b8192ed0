/*
 * Hosts the engine and, on creation, gives each of four channels its own SimCallHandler.
 */
package jp.linemo.app

import android.app.Activity
import android.os.Bundle

import app.telephony.SimCallHandler

import flutter.FlutterEngine

// On start, registers one SimCallHandler per Flutter channel; kind is the channel's index
class MainActivity : Activity() {
    @JvmField val engine = FlutterEngine()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // kind is the list position: apn 0, device 1, settings 2, connection 3.
        listOf("apn", "device", "settings", "connection").forEachIndexed { kind, channel ->
            engine.setMethodCallHandler(channel, SimCallHandler(this, kind))
        }
    }
}
