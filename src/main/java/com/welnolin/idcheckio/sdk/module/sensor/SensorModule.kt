/*
 * Bridges device motion sensing to the message bus: once given a message handler, the module
 * listens for broadcast and sensor messages, creates its sensor service on start and forwards each
 * movement reading as a DeviceMotion message. initModule must run before start, because start
 * reports sensor availability through the handler and, for liveness captures, passes the handler
 * to a brightness service. START_SENSOR and STOP_SENSOR switch readings on and off, and
 * START_SENSOR gets an OK or KO control response. FINALIZE or FINALIZE_FAILED tears everything
 * down through stop.
 */
package com.welnolin.idcheckio.sdk.module.sensor

import android.content.Context

import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.DocumentType
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.bean.message.EnumMsg
import com.welnolin.idcheckio.sdk.bean.message.MsgType
import com.welnolin.idcheckio.sdk.handler.IAbstractMsgSender
import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.idcheckio.sdk.module.AbstractModule
import com.welnolin.idcheckio.sdk.module.EnumModule
import com.welnolin.idcheckio.sdk.module.Module
import com.welnolin.idcheckio.sdk.service.brightness.BrightnessService
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import com.welnolin.idcheckio.sdk.service.sensor.ISensorCallback
import com.welnolin.idcheckio.sdk.service.sensor.SensorService
import com.welnolin.protobuf.zmqpb.ZmqProtobuf

class SensorModule(
    private val mContext: Context,
    captureParams: CaptureParams
) : AbstractModule(), Module, IAbstractMsgSender, ISensorCallback {

    companion object {
        private const val TAG = "SensorModule"
    }

    /**
     * Null until start creates it, and every use is a safe call, so a START_SENSOR received before
     * start gets a KO response.
     */
    var sensorService: SensorService? = null
    /**
     * Created only for liveness captures, so stop reaches it through a safe call.
     */
    internal var brightnessService: BrightnessService? = null

    init {
        LoggingService.writeLog(TAG, "Create Sensor Module", EnumLogLevel.INFO, null)
        // Stored on the base class so start can read the document type.
        captureParams.let { this.captureParams = it }
        currentModule = EnumModule.SENSOR
    }

    private fun sendSensorParameters() {
        // Reports false both when the service is absent and when the device lacks a sensor;
        // nothing is sent if no handler is set yet.
        msgHandler?.sendMessage(this.toString(),
            ZmqProtobuf.SensorParameters.newBuilder()
                .setSensorAvailable(sensorService != null && sensorService!!.isSensorSupported)
                .build())
    }

    /**
     * initModule
     * Init this module with the msgHandler
     * @param msgHandler IMsgHandler
     */
    override fun initModule(msgHandler: IMsgHandler) {
        LoggingService.writeLog(TAG, "Init Sensor Module", EnumLogLevel.INFO, null)
        msgHandler.registerListenerForMsgType(this, MsgType.BROADCAST)
        msgHandler.registerListenerForMsgType(this, MsgType.SENSOR)
        this.msgHandler = msgHandler
    }

    override fun onMovement(x: Float, y: Float, z: Float) {
        msgHandler?.sendMessage(this.toString(),
            ZmqProtobuf.DeviceMotion.newBuilder().setX(x).setY(y).setZ(z).build())
    }

    override fun onMsg(msg: EnumMsg, data: Any?) {
        LoggingService.writeLog(TAG, "Receive Msg => $msg", EnumLogLevel.DEBUG, null)
        when (msg) {
            EnumMsg.START_SENSOR -> {
                if (sensorService?.startSensor() == true) {
                    msgHandler?.sendCtrlMsgResponse(this.toString(), EnumMsg.START_SENSOR,
                        ZmqProtobuf.Response.Status.OK)
                } else {
                    msgHandler?.sendCtrlMsgResponse(this.toString(), EnumMsg.START_SENSOR,
                        ZmqProtobuf.Response.Status.KO)
                }
            }
            EnumMsg.STOP_SENSOR -> {
                sensorService?.stopSensor()
            }
            EnumMsg.FINALIZE,
            EnumMsg.FINALIZE_FAILED -> stop()
            else -> LoggingService.writeLog(TAG, "Unhandled msg: $msg", EnumLogLevel.ERROR)
        }
    }

    /**
     * Start this module
     */
    override fun start() {
        super.start()
        sensorService = SensorService(mContext, this)
        if (captureParams?.documentType == DocumentType.LIVENESS) {
            // The non-null assertion throws if initModule has not run before start on a liveness
            // capture.
            brightnessService = BrightnessService(mContext, msgHandler!!, this.toString())
            brightnessService?.start()
        }
        sendSensorParameters()
    }

    /**
     * Stop this module
     */
    override fun stop() {
        super.stop()
        brightnessService?.stop()
        sensorService?.stopSensor()
        // Removes listeners for each message of both types, undoing the two registrations made in
        // initModule.
        msgHandler?.run {
            removeListenerForMsgList(this@SensorModule, EnumMsg.groupBy(MsgType.BROADCAST))
            removeListenerForMsgList(this@SensorModule, EnumMsg.groupBy(MsgType.SENSOR))
        }
    }
}
