/*
 * Keeps one websocket to a server and turns its traffic into protobuf events for a callback.
 * connect opens the socket with an OkHttp listener whose callbacks run on OkHttp's threads. Each
 * frame becomes a NetworkMessage and each open, close or failure a NetworkEvent, and both are
 * posted to the main looper. sendMessage writes binary frames; disconnect closes the socket, and
 * close also stops the client's dispatcher.
 */
package com.welnolin.idcheckio.sdk.service.network

import android.os.Handler
import android.os.Looper
import com.google.protobuf.ByteString
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.module.network.INetworkCallback
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import com.welnolin.protobuf.zmqpb.ZmqProtobuf
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Websocket to the liveness server. Server frames and connection events are handed to [callback]
 * on the main thread, where the modules run.
 */
class NetworkService(private val callback: INetworkCallback) {

    private val client = OkHttpClient()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Null before connect and after disconnect; sendMessage then only logs.
     */
    private var webSocket: WebSocket? = null

    /**
     * Opens the websocket to [url]; the token, when given, goes as a bearer token.
     */
    fun connect(url: String, token: String?) {
        LoggingService.writeLog(TAG, "connect($url)", EnumLogLevel.DEBUG)
        val request = Request.Builder().url(url).apply {
            // No Authorization header at all when token is null.
            token?.let { header("Authorization", "Bearer $it") }
        }.build()
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) =
                event(ZmqProtobuf.NetworkEvent.Kind.OPENED, "")

            override fun onMessage(webSocket: WebSocket, bytes: okio.ByteString) =
                message(bytes.toByteArray())

            override fun onMessage(webSocket: WebSocket, text: String) =
                message(text.toByteArray())

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) =
                event(ZmqProtobuf.NetworkEvent.Kind.CLOSED, reason)

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                LoggingService.writeLog(TAG, "Websocket failure", EnumLogLevel.ERROR, t as? Exception)
                // The reason falls back to an empty string when the throwable has no message; only
                // Exceptions are attached to the log.
                event(ZmqProtobuf.NetworkEvent.Kind.FAILED, t.message ?: "")
            }
        })
    }

    fun sendMessage(bytes: ByteArray) {
        // The warning is logged only when there is no socket; a false result from send is not
        // reported.
        webSocket?.send(okio.ByteString.of(*bytes)) ?: LoggingService.writeLog(TAG, "sendMessage: not connected", EnumLogLevel.WARN)
    }

    fun disconnect() {
        // Close code 1000 is the normal websocket closure.
        webSocket?.close(NORMAL_CLOSURE, null)
        webSocket = null
    }

    /**
     * Disconnects and releases the client's threads; the service is not used afterwards.
     */
    fun close() {
        disconnect()
        // Stops the dispatcher's executor, so no new call or socket can run on this client.
        client.dispatcher.executorService.shutdown()
    }

    private fun event(kind: ZmqProtobuf.NetworkEvent.Kind, reason: String) {
        val event = ZmqProtobuf.NetworkEvent.newBuilder().setKind(kind).setReason(reason).build()
        mainHandler.post { callback.onNetworkEvent(event) }
    }

    private fun message(data: ByteArray) {
        val message = ZmqProtobuf.NetworkMessage.newBuilder().setData(ByteString.copyFrom(data)).build()
        mainHandler.post { callback.onServerMessage(message) }
    }

    companion object {
        private const val TAG = "NetworkService"
        private const val NORMAL_CLOSURE = 1000
    }
}
