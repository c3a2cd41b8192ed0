package jp.linemo.app

import android.app.Activity
import android.os.Bundle

import app.telephony.SimCallHandler

import flutter.FlutterEngine

// 启动时为每个 Flutter 通道注册一个 SimCallHandler，kind 即通道的序号
class MainActivity : Activity() {
    @JvmField val engine = FlutterEngine()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        listOf("apn", "device", "settings", "connection").forEachIndexed { kind, channel ->
            engine.setMethodCallHandler(channel, SimCallHandler(this, kind))
        }
    }
}
