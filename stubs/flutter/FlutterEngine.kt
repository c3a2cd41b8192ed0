// Plain stand-in for the Flutter engine, the host that carries the Dart screens' method calls:
// it keeps one handler per channel name and passes it a call and a reply.
package flutter

import m2.m_2

class FlutterEngine {
    /**
     * A channel with no handler makes invokeMethod throw from getValue, while Flutter gives the
     * Dart caller a MissingPluginException.
     */
    private val handlers = HashMap<String, m_2>()

    fun setMethodCallHandler(channel: String, handler: m_2) {
        handlers[channel] = handler
    }

    // Sends a call as the Dart side would and answers the handler's reply.
    fun invokeMethod(channel: String, method: String?, arguments: Map<String, Any?> = emptyMap()): Reply =
        Reply().also { handlers.getValue(channel).h(h1.c_2(method, arguments), it) }

    // kind is "success", "error" or "notImplemented"; null until the handler answers.
    class Reply : T1.c_2 {
        var kind: String? = null
        var value: Any? = null

        override fun c(value: Any?) {
            kind = "success"
            this.value = value
        }

        override fun a(code: String, message: String?, details: Any?) {
            kind = "error"
            value = code
        }

        override fun b() {
            kind = "notImplemented"
        }
    }
}
