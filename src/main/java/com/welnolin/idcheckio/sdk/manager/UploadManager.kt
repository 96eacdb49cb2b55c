/*
 * Analyzes already captured document images with the native synchronous API. analyze stores its
 * arguments in fields and validates the parameters. It then reaches onCisReady directly when
 * offline, or activates a CisManager that calls onCisReady back when online. onCisReady configures
 * the native API, loads one or two images from content URIs, runs the scan and parses the result.
 * Offline, the result goes to the caller's callback; online, it is handed to the CisManager.
 * Errors and results are forwarded to the caller through onIdcheckioInteraction, which passes on
 * only RESULT and ERROR.
 */
package com.welnolin.idcheckio.sdk.manager

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import com.welnolin.android.etrace.utils.exceptions.NativeException
import com.welnolin.android.sdkapi.SdkSyncApi
import com.welnolin.idcheckio.sdk.bean.CISContext
import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.DocumentType
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.bean.EnumParameters
import com.welnolin.idcheckio.sdk.bean.Extraction
import com.welnolin.idcheckio.sdk.bean.FaceDetection
import com.welnolin.idcheckio.sdk.bean.ICisListener
import com.welnolin.idcheckio.sdk.interfaces.ErrorMsg
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioError
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteraction
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteractionInterface
import com.welnolin.idcheckio.sdk.interfaces.result.IdcheckioResult
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import com.welnolin.idcheckio.sdk.utils.DeviceUtils
import com.welnolin.idcheckio.sdk.utils.ImageUtils
import com.welnolin.idcheckio.sdk.utils.InteractionListenerUtils
import com.welnolin.idcheckio.sdk.utils.ParametersUtils
import com.welnolin.idcheckio.sdk.utils.ProtobufUtils
import com.welnolin.protobuf.zmqpb.ZmqProtobuf
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse
import com.google.protobuf.ByteString

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.Locale

import kotlin.properties.Delegates

/**
 * Runs the analysis of already captured images, either offline or online through the [CisManager].
 */
class UploadManager : ICisListener, IdcheckioInteractionInterface {

    companion object {
        private const val TAG = "UploadManager"
    }

    /**
     * Delegates.notNull fields throw IllegalStateException if they are read before analyze assigns
     * them, so analyze must run before any callback.
     */
    private var callback: IdcheckioInteractionInterface by Delegates.notNull()
    private var interactionListenerUtils: InteractionListenerUtils by Delegates.notNull()
    private var context: Context by Delegates.notNull()
    private var side1Uri: Uri by Delegates.notNull()
    /**
     * A null value means only one side is scanned.
     */
    private var side2Uri: Uri? = null
    private var captureParams: CaptureParams by Delegates.notNull()
    private var isOnline: Boolean = false
    /**
     * Created only on the online path.
     */
    private var cisManager: CisManager? = null

    /**
     * Entry point : checks the parameters, then analyzes the images, online through the CIS or offline.
     * @param context provides the application context
     * @param side1ToUpload the image of the first side to process
     * @param side2Uri the optional image of the second side to process
     * @param callback the interface object where to send back the result
     */
    fun analyze(context: Context,
                captureParams: CaptureParams,
                side1ToUpload: Uri,
                side2Uri: Uri?,
                isOnline: Boolean,
                cisContext: CISContext,
                callback: IdcheckioInteractionInterface) {
        // The callback is stored before the parameter check, so a check failure can already be
        // reported through it.
        this.callback = callback
        this.context = context
        this.isOnline = isOnline
        this.captureParams = captureParams
        this.side1Uri = side1ToUpload
        this.side2Uri = side2Uri

        // A non-null ErrorMsg ends the run with an ERROR and no analysis.
        val errorMessage: ErrorMsg? = ParametersUtils.checkParameters(captureParams, context, analysis = true)
        if (errorMessage != null) {
            onIdcheckioInteraction(IdcheckioInteraction.ERROR, errorMessage)
        } else {
            if (isOnline) {
                interactionListenerUtils = InteractionListenerUtils().apply {
                    interactionInterface = this@UploadManager
                }

                // The manager reports its interactions to this object, which forwards RESULT and
                // ERROR to the caller.
                cisManager = CisManager(context, cisContext, null, null).also {
                    it.setInteractionListener(this)
                }

                // This object is passed as the listener, so the manager calls onCisReady back with
                // the parameters when it is ready.
                cisManager?.activate(captureParams, this)
            } else {
                // Offline, the analysis runs at once on the calling thread.
                onCisReady(captureParams)
            }
        }
    }

    override fun onCisReady(captureParams: CaptureParams) {
        try {
            // The native API must be configured before scanImages. Configuration also empties and
            // recreates the image output folder.
            configureSyncApi(captureParams)

            // The first side is inserted at index 0. The second side goes at index 1 only when
            // given, which is valid because one element already exists.
            val imagesBuilder = ZmqProtobuf.SyncAPIImages.newBuilder().addImages(0, getImagesFromUri(this.context, this.side1Uri))
            this.side2Uri?.let {
                imagesBuilder.addImages(1, getImagesFromUri(this.context, it))
            }

            // Both the request and the reply of the native call are serialized protobuf bytes.
            val syncApiResults = ZmqProtobuf.SyncAPIResults.parseFrom(SdkSyncApi.scanImages(imagesBuilder.build().toByteArray()))
            val result = ProtobufUtils.parseSyncApiResults(syncApiResults, this.captureParams)

            // Offline, the parsed result goes straight to the caller; online, it is passed to the
            // CisManager.
            if (!this.isOnline) {
                this.callback.onIdcheckioInteraction(IdcheckioInteraction.RESULT, result)
            } else {
                this.cisManager?.sendResult(result)
            }

        } catch (e: NativeException) {
            // A NativeException is logged and reported to the caller as an ERROR.
            LoggingService.writeLog(TAG, "Error during analysis session...", EnumLogLevel.ERROR, e)
            onIdcheckioInteraction(IdcheckioInteraction.ERROR, ErrorMsg(IdcheckioError.INTERNAL_ERROR, message = e.message))
        }
    }

    override fun onFatalError() {}

    @Throws(Exception::class)
    private fun configureSyncApi(captureParams: CaptureParams) {
        try {
            // An absent parameter, or one that is not an Extraction, falls back to the parameter's
            // default value.
            val side1Extraction: Extraction = captureParams.parameters[EnumParameters.SIDE_1_EXTRACTION] as? Extraction
                    ?: EnumParameters.SIDE_1_EXTRACTION.defaultValue as Extraction
            val side2Extraction: Extraction = captureParams.parameters[EnumParameters.SIDE_2_EXTRACTION] as? Extraction
                    ?: EnumParameters.SIDE_2_EXTRACTION.defaultValue as Extraction
            // Enums are mapped by constant name: valueOf throws IllegalArgumentException if the
            // proto enum has no constant of the same name.
            val protoSide1Extraction = ZmqProtobuf.Extraction.newBuilder()
                .setCodeline(ZmqProtobuf.Extraction.DataRequirement.valueOf(side1Extraction.codeline.name))
                .setFace(ZmqProtobuf.eActivable.Activable.valueOf(side1Extraction.face.name))
                .build()

            val protoSide2Extraction = ZmqProtobuf.Extraction.newBuilder()
                .setCodeline(ZmqProtobuf.Extraction.DataRequirement.valueOf(side2Extraction.codeline.name))
                .setFace(ZmqProtobuf.eActivable.Activable.valueOf(side2Extraction.face.name))
                .build()

            // Bank checks are named CHECK on the native side
            val documentType = ZmqProtobuf.eDocumentType.DocumentType.valueOf(when (captureParams.documentType) {
                // Every other document type is looked up under its own name and must exist in the
                // proto enum.
                DocumentType.BANK_CHECK -> "CHECK"
                else -> captureParams.documentType.name
            })

            // This reads only explicitly set parameters, without defaults. For example, side 1 set
            // with face ENABLED gives true; two unset sides give false.
            val cropDocumentFace = (captureParams.parameters[EnumParameters.SIDE_1_EXTRACTION] as? Extraction)?.face == FaceDetection.ENABLED ||
                    (captureParams.parameters[EnumParameters.SIDE_2_EXTRACTION] as? Extraction)?.face == FaceDetection.ENABLED
            val imageOutputBuilder = ZmqProtobuf.AllImagesOutputRequirement.newBuilder()
            // Every requested output image uses this one format.
            val format: ZmqProtobufResponse.eImageFormat.ImageFormat = ZmqProtobufResponse.eImageFormat.ImageFormat.JPEG

            // Face and cropped-page outputs are requested only when a side asks for the face;
            // cropped and source outputs are always requested.
            if (cropDocumentFace) {
                imageOutputBuilder.mergeFace(ZmqProtobuf.ImageStepFormatRequirement.newBuilder()
                        .mergeResult(ZmqProtobuf.ImageFormatRequirement.newBuilder()
                        .setRequired(true)
                        .setFormat(format)
                        .build()).build())
                imageOutputBuilder.mergeCroppedPage(ZmqProtobuf.ImageStepFormatRequirement.newBuilder()
                        .mergeResult(ZmqProtobuf.ImageFormatRequirement.newBuilder()
                        .setRequired(true)
                        .setFormat(format)
                        .build()).build())
            }
            imageOutputBuilder.mergeCropped(ZmqProtobuf.ImageStepFormatRequirement.newBuilder()
                    .mergeResult(ZmqProtobuf.ImageFormatRequirement.newBuilder()
                    .setRequired(true)
                    .setFormat(format)
                    .build()).build())
            imageOutputBuilder.mergeSource(ZmqProtobuf.ImageStepFormatRequirement.newBuilder()
                    .mergeResult(ZmqProtobuf.ImageFormatRequirement.newBuilder()
                    .setRequired(true)
                    .setFormat(format)
                    .build()).build())

            // The folder is emptied on each run, so files from an earlier analysis never mix with
            // new outputs.
            val cacheDirectory = File(context.cacheDir.absolutePath, "images")
            if (cacheDirectory.exists()) {
                cacheDirectory.deleteRecursively()
            }
            // The directory was removed just above, so false here means creation failed, and
            // configuration stops with an IOException.
            if (!cacheDirectory.mkdirs()) {
                throw IOException("Unable to create images output directory !")
            }
            imageOutputBuilder.setOutputFolder(cacheDirectory.absolutePath)

            // The language is the default locale's toString, for example "en_US" for English in
            // the United States.
            val syncApiConfiguration = ZmqProtobuf.SyncAPIConfiguration.newBuilder()
                .setDeviceParameters(DeviceUtils.getDeviceParameters(context).build())
                .setImageRotation(ZmqProtobuf.eRotation.Rotation.ROTATION_0)
                .setConfiguration(ZmqProtobuf.Configuration.newBuilder()
                    .setImageOutput(imageOutputBuilder)
                    .setDocumentType(documentType)
                    .setSide1Extraction(protoSide1Extraction)
                    .setSide2Extraction(protoSide2Extraction)
                    .build())
                .setUiParameters(ZmqProtobuf.UIParameters.newBuilder().setLanguage(Locale.getDefault().toString()).build())
                .build()

            SdkSyncApi.configure(syncApiConfiguration.toByteArray())

        } catch (e: Exception) {
            throw e
        }
    }

    @Throws(IOException::class)
    private fun getImagesFromUri(context: Context, uri: Uri): ZmqProtobufResponse.Image {
        // The stream is read once here for the dimensions only. The image bytes are read again
        // separately through ImageUtils.
        val stream: InputStream? = context.contentResolver.openInputStream(uri)
        val options: BitmapFactory.Options = BitmapFactory.Options()
        // Only the image bounds are decoded here
        options.inJustDecodeBounds = true
        options.inDither = true
        options.inPreferredConfig = Bitmap.Config.ARGB_8888
        BitmapFactory.decodeStream(stream, null, options)
        stream?.close()

        // Width and height come from the bounds decode, and every image is tagged as JPEG.
        val image: ZmqProtobufResponse.Image = ZmqProtobufResponse.Image.newBuilder()
                                         .setWidth(options.outWidth)
                                         .setHeight(options.outHeight)
                                         .setData(ByteString.copyFrom(ImageUtils.getByteArrayFromUri(context, uri)))
                                         .setFormat(ZmqProtobufResponse.eImageFormat.ImageFormat.JPEG)
                                         .build()

        return image
    }

    override fun onStartEmrtd(captureParams: CaptureParams) { }

    override fun onEnd(result: IdcheckioResult) { }

    override fun onStartButtonClick() {}

    override fun onDocumentCreatedForEmrtd() {}

    /**
     * Handles both this manager's own errors and the CisManager's interactions. Any interaction
     * other than RESULT or ERROR is dropped.
     */
    override fun onIdcheckioInteraction(idcheckioInteraction: IdcheckioInteraction, data: Any?) {
        when (idcheckioInteraction) {
            IdcheckioInteraction.RESULT -> this.callback.onIdcheckioInteraction(IdcheckioInteraction.RESULT, data)
            IdcheckioInteraction.ERROR -> this.callback.onIdcheckioInteraction(IdcheckioInteraction.ERROR, data)
            else -> {}
        }
    }
}
