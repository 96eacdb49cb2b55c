/*
 * Plays a fixed, timed script of UI messages into a MsgHandler, as if they had arrived over the
 * message channel. The background thread waits, builds each ZMQMsg protobuf, turns it into bytes,
 * wraps it in MsgWithMetadata with metadata 0 and publishes it. AsyncTask then delivers each
 * published value to onProgressUpdate on the main thread, which hands it to the handler. The
 * handler therefore sees the messages in the order they are built, five custom text messages
 * followed by a CLEAR UI message.
 */
package com.welnolin.idcheckio.sdk.task

import android.annotation.SuppressLint
import android.os.AsyncTask
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.handler.IMsgHandler.MsgWithMetadata
import com.welnolin.idcheckio.sdk.handler.MsgHandler
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import com.welnolin.protobuf.zmqpb.ZmqProtobuf

@SuppressLint("StaticFieldLeak")
internal class TestsTask(private val msgHandler: MsgHandler) : AsyncTask<Void, MsgWithMetadata, Unit>() {

    override fun doInBackground(vararg params: Void?) {
        LoggingService.writeLog(TAG, "Starting TestTasks !", EnumLogLevel.DEBUG)

        // An initial 5000 ms delay; with the five 1500 ms pauses that follow, the CLEAR message is
        // published about 12.5 s after the task starts.
        Thread.sleep(5000)

        var zmqMsg = ZmqProtobuf.ZMQMsg.newBuilder().setUiCustom(ZmqProtobuf.UICustomMessage.newBuilder().setText("ffee00 incoming !")).build()
        publishProgress(MsgWithMetadata(zmqMsg.toByteArray(), 0L))
        Thread.sleep(1500)

        zmqMsg = ZmqProtobuf.ZMQMsg.newBuilder().setUiCustom(ZmqProtobuf.UICustomMessage.newBuilder().setText("0055ff incoming !")).build()
        publishProgress(MsgWithMetadata(zmqMsg.toByteArray(), 0L))
        Thread.sleep(1500)

        zmqMsg = ZmqProtobuf.ZMQMsg.newBuilder().setUiCustom(ZmqProtobuf.UICustomMessage.newBuilder().setText("f44242 incoming !")).build()
        publishProgress(MsgWithMetadata(zmqMsg.toByteArray(), 0L))
        Thread.sleep(1500)

        zmqMsg = ZmqProtobuf.ZMQMsg.newBuilder().setUiCustom(ZmqProtobuf.UICustomMessage.newBuilder().setText("ffee00 incoming !")).build()
        publishProgress(MsgWithMetadata(zmqMsg.toByteArray(), 0L))
        Thread.sleep(1500)

        zmqMsg = ZmqProtobuf.ZMQMsg.newBuilder().setUiCustom(ZmqProtobuf.UICustomMessage.newBuilder().setText("0055ff incoming !")).build()
        publishProgress(MsgWithMetadata(zmqMsg.toByteArray(), 0L))
        Thread.sleep(1500)

        zmqMsg = ZmqProtobuf.ZMQMsg.newBuilder().setUiMessage(ZmqProtobuf.UIMessage.newBuilder().setKind(ZmqProtobuf.UIMessage.Kind.CLEAR).build()).build()
        publishProgress(MsgWithMetadata(zmqMsg.toByteArray(), 0L))
    }

    override fun onProgressUpdate(vararg values: MsgWithMetadata?) {
        // Only the first value is read, which is enough because each publishProgress call here
        // passes exactly one message.
        msgHandler.processMessage(values[0]!!)
    }

    companion object {
        private const val TAG = "TestsTask"
    }
}
