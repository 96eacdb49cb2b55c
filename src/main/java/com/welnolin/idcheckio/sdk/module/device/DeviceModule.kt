/*
 * Sends device details, UI settings and a capture configuration through a message handler, and
 * removes its broadcast listener once a finalize message arrives. Construction marks the device
 * module as current, and initModule registers for broadcast messages and stores the handler. start
 * then sends three messages in a fixed order, taking the capture configuration from the inherited
 * captureParams, which must be set before start. The handler and captureParams are state shared
 * with the base module, and every send is skipped while no handler is stored.
 */
package com.welnolin.idcheckio.sdk.module.device

import android.content.Context

import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.ConfirmationType
import com.welnolin.idcheckio.sdk.bean.DocumentType
import com.welnolin.idcheckio.sdk.bean.EnumExtraParameters
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.bean.EnumParameters
import com.welnolin.idcheckio.sdk.bean.Extraction
import com.welnolin.idcheckio.sdk.bean.FaceDetection
import com.welnolin.idcheckio.sdk.bean.FileSize
import com.welnolin.idcheckio.sdk.bean.Forceable
import com.welnolin.idcheckio.sdk.bean.message.EnumMsg
import com.welnolin.idcheckio.sdk.bean.message.MsgType
import com.welnolin.idcheckio.sdk.handler.IAbstractMsgSender
import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.idcheckio.sdk.module.AbstractModule
import com.welnolin.idcheckio.sdk.module.EnumModule
import com.welnolin.idcheckio.sdk.module.Module
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import com.welnolin.idcheckio.sdk.service.view.Tutorial
import com.welnolin.idcheckio.sdk.utils.DeviceUtils
import com.welnolin.protobuf.zmqpb.ZmqProtobuf
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse

import java.io.File
import java.io.IOException
import java.util.Locale

import kotlin.io.deleteRecursively

class DeviceModule(private val mContext: Context) : AbstractModule(), Module, IAbstractMsgSender {

    companion object {
        private val TAG = "DeviceModule"
    }

    init {
        LoggingService.writeLog(TAG, "Create Device Module", EnumLogLevel.INFO, null)
        // Marks this module as current during construction, before initModule runs.
        currentModule = EnumModule.DEVICE
    }

    override fun initModule(msgHandler: IMsgHandler) {
        LoggingService.writeLog(TAG, "Init Device Module", EnumLogLevel.INFO, null)
        // Registers first and then stores the handler, so the send methods do nothing until
        // initModule has run.
        msgHandler.registerListenerForMsgType(this, MsgType.BROADCAST)
        this.msgHandler = msgHandler
    }

    override fun onMsg(msg: EnumMsg, objectPb: Any?) {
        LoggingService.writeLog(TAG, "Receive Msg => $msg", EnumLogLevel.DEBUG, null)
        when (msg) {
            // A successful or a failed finalize both end in stop, which removes the listener added
            // in initModule.
            EnumMsg.FINALIZE, EnumMsg.FINALIZE_FAILED -> this.stop()
            else -> {
                LoggingService.writeLog(TAG, "Unhandled msg: $msg", EnumLogLevel.ERROR)
            }
        }
    }

    /**
     * The device parameters builder comes from DeviceUtils and is built only when a handler is
     * present.
     */
    private fun sendDeviceInformations() {
        msgHandler?.let { iMsgHandler ->
            val deviceInfoBuilder = DeviceUtils.getDeviceParameters(mContext)
            iMsgHandler.sendMessage(this.toString(), deviceInfoBuilder.build())
        }
    }

    private fun sendUiParameters() {
        // The language is the default locale's string form, such as "fr_FR", and the code of every
        // Tutorial.Step value is listed as supported.
        val uiParametersBuilder = ZmqProtobuf.UIParameters.newBuilder().apply {
            language = Locale.getDefault().toString()
            Tutorial.Step.values().forEach {
                addSupportedTutorials(it.code)
            }
        }

        msgHandler?.let { iMsgHandler ->
            iMsgHandler.sendMessage(this.toString(), uiParametersBuilder.build())
        }
    }

    /**
     * Builds the image output requirements through repeated protobuf merge calls, which combine
     * fields instead of replacing them. A later merge can therefore add a size limit to a face or
     * cropped result without clearing the required flag and format set earlier.
     */
    fun sendCaptureConfiguration(captureParams: CaptureParams) {
        val confirmValue = captureParams.parameters[EnumParameters.CONFIRM_TYPE]
        // Face output is on when either side's extraction has face ENABLED; a missing value or one
        // that is not an Extraction counts as off.
        val isFaceOutput =
            ((captureParams.parameters[EnumParameters.SIDE_1_EXTRACTION] as? Extraction)?.face === FaceDetection.ENABLED ||
                    (captureParams.parameters[EnumParameters.SIDE_2_EXTRACTION] as? Extraction)?.face === FaceDetection.ENABLED)
        val imagesOutputBuilder = ZmqProtobuf.AllImagesOutputRequirement.newBuilder()
        // CROPPED_PICTURE requests only an RGBA preview of the cropped image, DATA_OR_PICTURE
        // requests RGBA previews of both the face and the cropped image, and any other
        // confirmation type requests no preview.
        if (ConfirmationType.CROPPED_PICTURE === confirmValue) {
            imagesOutputBuilder.mergeCropped(
                ZmqProtobuf.ImageStepFormatRequirement.newBuilder().mergePreview(
                    ZmqProtobuf.ImageFormatRequirement.newBuilder().setRequired(true).setFormat(ZmqProtobufResponse.eImageFormat.ImageFormat.RGBA)
                        .build()
                ).build()
            )
        } else if (ConfirmationType.DATA_OR_PICTURE === confirmValue) {
            imagesOutputBuilder.mergeFace(
                ZmqProtobuf.ImageStepFormatRequirement.newBuilder().mergePreview(
                    ZmqProtobuf.ImageFormatRequirement.newBuilder().setRequired(true).setFormat(ZmqProtobufResponse.eImageFormat.ImageFormat.RGBA)
                        .build()
                ).build()
            )
            imagesOutputBuilder.mergeCropped(
                ZmqProtobuf.ImageStepFormatRequirement.newBuilder().mergePreview(
                    ZmqProtobuf.ImageFormatRequirement.newBuilder().setRequired(true).setFormat(ZmqProtobufResponse.eImageFormat.ImageFormat.RGBA)
                        .build()
                ).build()
            )
        }
        // Face and cropped page JPEG results are requested only when face extraction is enabled on
        // some side.
        if (isFaceOutput) {
            imagesOutputBuilder.mergeFace(
                ZmqProtobuf.ImageStepFormatRequirement.newBuilder().mergeResult(
                    ZmqProtobuf.ImageFormatRequirement.newBuilder().setRequired(true).setFormat(ZmqProtobufResponse.eImageFormat.ImageFormat.JPEG)
                        .build()
                ).build()
            )
            imagesOutputBuilder.mergeCroppedPage(
                ZmqProtobuf.ImageStepFormatRequirement.newBuilder().mergeResult(
                    ZmqProtobuf.ImageFormatRequirement.newBuilder().setRequired(true).setFormat(ZmqProtobufResponse.eImageFormat.ImageFormat.JPEG)
                        .build()
                ).build()
            )
        }
        // Cropped and source JPEG results are requested for every configuration.
        imagesOutputBuilder.mergeCropped(
            ZmqProtobuf.ImageStepFormatRequirement.newBuilder().mergeResult(
                ZmqProtobuf.ImageFormatRequirement.newBuilder().setRequired(true).setFormat(ZmqProtobufResponse.eImageFormat.ImageFormat.JPEG)
                    .build()
            ).build()
        )
        imagesOutputBuilder.mergeSource(
            ZmqProtobuf.ImageStepFormatRequirement.newBuilder().mergeResult(
                ZmqProtobuf.ImageFormatRequirement.newBuilder().setRequired(true).setFormat(ZmqProtobufResponse.eImageFormat.ImageFormat.JPEG)
                    .build()
            ).build()
        )
        // Each configuration wipes and recreates cache/images, so files from an earlier capture
        // are removed. If mkdirs fails, the IOException propagates out of start.
        val imagesOutputDir = File(mContext.cacheDir.absolutePath, "images")
        if (imagesOutputDir.exists()) {
            imagesOutputDir.deleteRecursively()
        }
        if (!imagesOutputDir.mkdirs()) {
            throw IOException("Unable to create images output directory !")
        }
        imagesOutputBuilder.outputFolder = imagesOutputDir.absolutePath
        // The file size is given in megabytes and converted to bytes; for example, 1.5 × 1048576 =
        // 1572864. toInt drops any fraction.
        captureParams.extraParameters[EnumExtraParameters.MAX_PICTURE_FILESIZE]?.let { maxPictureFileSizeParams ->
            val maxPictureSize = (maxPictureFileSizeParams as FileSize).floatSize * (1024 * 1024)
            // The same byte limit is merged into the face, cropped, cropped page and source
            // results, next to any format already set.
            imagesOutputBuilder.mergeFace(
                ZmqProtobuf.ImageStepFormatRequirement.newBuilder().mergeResult(
                    ZmqProtobuf.ImageFormatRequirement.newBuilder().setMaxPictureFilesize(maxPictureSize.toInt()).build()
                ).build()
            )
            imagesOutputBuilder.mergeCropped(
                ZmqProtobuf.ImageStepFormatRequirement.newBuilder().mergeResult(
                    ZmqProtobuf.ImageFormatRequirement.newBuilder().setMaxPictureFilesize(maxPictureSize.toInt()).build()
                ).build()
            )
            imagesOutputBuilder.mergeCroppedPage(
                ZmqProtobuf.ImageStepFormatRequirement.newBuilder().mergeResult(
                    ZmqProtobuf.ImageFormatRequirement.newBuilder().setMaxPictureFilesize(maxPictureSize.toInt()).build()
                ).build()
            )
            imagesOutputBuilder.mergeSource(
                ZmqProtobuf.ImageStepFormatRequirement.newBuilder().mergeResult(
                    ZmqProtobuf.ImageFormatRequirement.newBuilder().setMaxPictureFilesize(maxPictureSize.toInt()).build()
                ).build()
            )
        }

        // A missing side extraction, or one of the wrong type, falls back to the enum default.
        val side1Extraction =
            captureParams.parameters[EnumParameters.SIDE_1_EXTRACTION] as? Extraction ?: EnumParameters.SIDE_1_EXTRACTION.defaultValue as Extraction
        val side2Extraction =
            captureParams.parameters[EnumParameters.SIDE_2_EXTRACTION] as? Extraction ?: EnumParameters.SIDE_2_EXTRACTION.defaultValue as Extraction

        // valueOf maps by name, so the Kotlin enum names must match the protobuf constants; an
        // unknown name throws IllegalArgumentException.
        val side1ExtractionValue = ZmqProtobuf.Extraction.newBuilder()
            .setCodeline(ZmqProtobuf.Extraction.DataRequirement.valueOf(side1Extraction.codeline.name))
            .setFace(ZmqProtobuf.eActivable.Activable.valueOf(side1Extraction.face.name))
            .build()

        val side2ExtractionValue = ZmqProtobuf.Extraction.newBuilder()
            .setCodeline(ZmqProtobuf.Extraction.DataRequirement.valueOf(side2Extraction.codeline.name))
            .setFace(ZmqProtobuf.eActivable.Activable.valueOf(side2Extraction.face.name))
            .build()

        ZmqProtobuf.Configuration.newBuilder()
            .setImageOutput(imagesOutputBuilder)
            .setUseHD(captureParams.parameters[EnumParameters.USE_HD] as? Boolean ?: EnumParameters.USE_HD.defaultValue as Boolean)
            .setDocumentType(
                ZmqProtobuf.eDocumentType.DocumentType.valueOf(
                    // Bank checks go by "CHECK" in the protobuf document types
                    when (captureParams.documentType) {
                        // BANK_CHECK is the only renamed type; every other document type passes
                        // its own name through.
                        DocumentType.BANK_CHECK -> "CHECK"
                        else -> captureParams.documentType.name
                    }
                )
            )
            .setDisplayResult(
                ZmqProtobuf.eDisplayResult.DisplayResult.valueOf(
                    (captureParams.parameters[EnumParameters.CONFIRM_TYPE] as? ConfirmationType)?.name
                        ?: (EnumParameters.CONFIRM_TYPE.defaultValue as ConfirmationType).name
                )
            )
            .setSide1Extraction(side1ExtractionValue)
            .setSide2Extraction(side2ExtractionValue)
            .setFeedbackLevel(
                captureParams.extraParameters[EnumExtraParameters.FEEDBACK_LEVEL]?.let {
                    // The level is looked up by the value's string form, and ALL is used when the
                    // parameter is absent.
                    ZmqProtobuf.eFeedbackLevel.FeedbackLevel.valueOf(it.toString())
                } ?: ZmqProtobuf.eFeedbackLevel.FeedbackLevel.ALL
            )
            .setAdjustCrop(captureParams.extraParameters[EnumExtraParameters.ADJUST_CROP] == true)
            .setManualButtonTimer(captureParams.extraParameters[EnumExtraParameters.MANUAL_BUTTON_TIMER]?.let {
                // The value is parsed from its string form; for example, 5 becomes "5" and then
                // 5.0. A non-numeric value throws NumberFormatException, and an absent value gives
                // 10.0.
                it.toString().toDouble()
            } ?: 10.0)
            .setJsonifyResults(false)
            .setScanRV(
                ZmqProtobuf.eForceable.Forceable.valueOf(
                    (captureParams.parameters[EnumParameters.SCAN_BOTH_SIDES] as? Forceable)?.name
                        ?: (EnumParameters.SCAN_BOTH_SIDES.defaultValue as Forceable).name
                )
            )
            .setExtraParameters(ZmqProtobuf.ExtraParameters.newBuilder().build())
            .let { sentConfig ->
                msgHandler?.sendMessage(this.toString(), sentConfig.build())
            }
    }

    /**
     * Sends UI parameters, then device information, then the capture configuration, after the base
     * start.
     */
    override fun start() {
        super.start()

        sendUiParameters()
        sendDeviceInformations()
        // The !! throws a NullPointerException if captureParams was not set before start.
        sendCaptureConfiguration(captureParams!!)
    }

    override fun stop() {
        super.stop()
        // Removes the listener for every message grouped under BROADCAST, which undoes the
        // registration made in initModule.
        msgHandler?.removeListenerForMsgList(this, EnumMsg.groupBy(MsgType.BROADCAST))
    }
}
