package com.welnolin.idcheckio.sdk.module.network

import com.welnolin.protobuf.zmqpb.ZmqProtobuf

/**
 * What the websocket (NetworkService) reports: connection events and server frames.
 */
interface INetworkCallback {
    fun onNetworkEvent(networkEvent: ZmqProtobuf.NetworkEvent)

    fun onServerMessage(networkMessage: ZmqProtobuf.NetworkMessage)
}
