/*
 * Hosts an NFC reading session. onCreate reads the capture parameters from the launching intent,
 * starts an NfcModule wired to the shared message handler and reports that the activity is ready.
 * It then sends the device parameters and an EMRTD document-type configuration. Later lifecycle
 * callbacks hand new intents to the module and start or stop its adapter on resume and pause. A
 * back press is turned into a message.
 */
package com.welnolin.idcheckio.sdk.manager

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager

import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.message.EnumMsg
import com.welnolin.idcheckio.sdk.component.Idcheckio
import com.welnolin.idcheckio.sdk.module.EnumModule
import com.welnolin.idcheckio.sdk.module.nfc.NfcModule
import com.welnolin.idcheckio.sdk.utils.DeviceUtils
import com.welnolin.protobuf.zmqpb.ZmqProtobuf

/**
 * Activity hosting the [NfcModule] during an NFC reading.
 */
class NfcManagerActivity : Activity() {
    /**
     * Stays null when the intent has no "params" extra or that extra is not a CaptureParams.
     */
    var captureParams: CaptureParams? = null
    private var nfcModule: NfcModule? = null
    private val TAG = "NfcManagerActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The window is fullscreen and never receives touch events.
        window?.let {
            it.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            it.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
            it.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }

        (intent?.extras?.getSerializable("params") as? CaptureParams)?.let {
            captureParams = it
        }

        val module = NfcModule(this@NfcManagerActivity)
        // The module is bound to the message handler before start, so it can raise messages as
        // soon as it runs.
        module.initModule(Idcheckio.msgHandler)
        module.start()
        nfcModule = module

        Idcheckio.msgHandler.raiseMsg(EnumMsg.NFC_ACTIVITY_READY, null)

        // Send device informations messages
        sendDeviceMessages()
    }

    private fun sendDeviceMessages() = with(Idcheckio) {
        msgHandler.sendMessage(
            EnumModule.DEVICE.seqModule,
            DeviceUtils.getDeviceParameters(this@NfcManagerActivity).build()
        )

        msgHandler.sendMessage(
            EnumModule.DEVICE.seqModule,
            ZmqProtobuf.Configuration.newBuilder()
                .setDocumentType(ZmqProtobuf.eDocumentType.DocumentType.EMRTD)
                .build()
        )
    }

    @SuppressLint("MissingSuperCall")
    override fun onNewIntent(intent: Intent) {
        // Intents delivered to this running activity are passed to the module.
        nfcModule?.onIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // The adapter runs only between resume and pause.
        nfcModule?.startAdapter()
    }

    override fun onPause() {
        nfcModule?.stopAdapter()
        super.onPause()
    }

    override fun onBackPressed() {
        // super is not called, so this press does not finish the activity by itself.
        Idcheckio.msgHandler.raiseMsg(EnumMsg.NFC_BACK_PRESSED, null)
    }
}
