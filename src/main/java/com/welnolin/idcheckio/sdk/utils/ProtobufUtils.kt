/*
 * Converts between the SDK's camera and result beans and the ZmqProtobuf messages exchanged with
 * the backend. Going out, a list of Characteristics becomes one CameraParameters message, with one
 * Camera entry per element carrying sizes, formats and string key/value misc params. Coming in,
 * camera and video requests write the chosen sizes and fps back onto a Characteristics object,
 * changing it in place. The three parse entry points each create a fresh IdcheckioResult and pass
 * every ProcessingResult to parseProcessingResults, which appends one ImageResult per result and
 * sets the document from the last result whose type it recognises.
 */
package com.welnolin.idcheckio.sdk.utils

import android.content.Context
import android.provider.Settings

import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.Characteristics
import com.welnolin.idcheckio.sdk.bean.Data
import com.welnolin.idcheckio.sdk.bean.EnumExtraParameters
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.interfaces.ImageStatus
import com.welnolin.idcheckio.sdk.interfaces.result.Document
import com.welnolin.idcheckio.sdk.interfaces.result.DocumentStatus
import com.welnolin.idcheckio.sdk.interfaces.result.FieldData
import com.welnolin.idcheckio.sdk.interfaces.result.IField
import com.welnolin.idcheckio.sdk.interfaces.result.IdcheckioResult
import com.welnolin.idcheckio.sdk.interfaces.result.ImageResult
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import com.welnolin.protobuf.zmqpb.ZmqProtobuf
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse

internal object ProtobufUtils {
    /**
     * The getter returns LANDSCAPE on every read, so every camera sent by
     * characteristicsToCameraParameters gets the same orientation.
     */
    private val orientation: ZmqProtobuf.eOrientation.Orientation
        private get() = ZmqProtobuf.eOrientation.Orientation.LANDSCAPE

    /**
     * An empty list yields a CameraParameters with no cameras. The size lists, imageFormat and
     * videoFormat must be non-null, or the !! operators throw. The format strings and facing must
     * exactly match enum constant names, or valueOf throws IllegalArgumentException and the whole
     * conversion fails.
     */
    fun characteristicsToCameraParameters(characteristics: List<Characteristics>, context: Context): ZmqProtobuf.CameraParameters {
        val builder = ZmqProtobuf.CameraParameters.newBuilder()
        for (charac in characteristics) {
            val cameraBuilder = ZmqProtobuf.Camera.newBuilder()
            cameraBuilder.modelName = charac.modelName
            // The ID is sent as text and parsed back with toInt in
            // getCharacteristicFromCameraRequest, so it must round-trip through that conversion.
            cameraBuilder.id = charac.cameraID.toString()
            cameraBuilder.flash = charac.isFlashAvailable
            cameraBuilder.orientation = orientation
            // Any value other than 0, 90, 180 or 270 matches no branch and leaves rotation at the
            // builder's default.
            when (charac.orientationValue) {
                0 -> cameraBuilder.rotation = ZmqProtobuf.eRotation.Rotation.ROTATION_0
                90 -> cameraBuilder.rotation = ZmqProtobuf.eRotation.Rotation.ROTATION_90
                180 -> cameraBuilder.rotation = ZmqProtobuf.eRotation.Rotation.ROTATION_180
                270 -> cameraBuilder.rotation = ZmqProtobuf.eRotation.Rotation.ROTATION_270
            }
            // If facing's string form names no Tag constant, valueOf throws.
            cameraBuilder.addTags(ZmqProtobuf.Camera.Tag.valueOf(charac.facing.toString()))
            cameraBuilder
                    .addAllPictureSizeList(SizeUtils.convertToProtobufSize(charac.pictureSizeList!!))
                    .addAllPreviewSizeList(SizeUtils.convertToProtobufSize(charac.previewSizeList!!))
                    .addAllVideoSizeList(SizeUtils.convertToProtobufSize(charac.videoSizeList!!))
            cameraBuilder.imageFormat = ZmqProtobufResponse.eImageFormat.ImageFormat.valueOf(charac.imageFormat!!)
            cameraBuilder.videoFormat = ZmqProtobuf.eVideoFormat.VideoFormat.valueOf(charac.videoFormat!!)
            cameraBuilder.canRecordAndGrabPreviews = charac.canRecordAndGrabPreviews
            cameraBuilder.zoomFactorCorrection = 0.75
            // Settings.System.getFloat without a default throws SettingNotFoundException when the
            // setting is absent. It is read again for each camera inside the loop.
            val screenBrightness = Settings.System.getFloat(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS).toDouble()
            // Scales the setting by 255, so 255 becomes 1.0 and 128 becomes about 0.502.
            val screenBrightnessDouble = screenBrightness / 255.0
            // Every misc parameter is sent as the toString of its value, so booleans arrive as
            // "true" or "false" and numbers in Kotlin's default text form.
            val params = ArrayList<ZmqProtobuf.KeyValue>()
            params.add(ZmqProtobuf.KeyValue.newBuilder()
                    .setKey("hardWareLevel")
                    .setValue(charac.hardWareLevel.toString())
                    .build())
            params.add(ZmqProtobuf.KeyValue.newBuilder()
                    .setKey("zoom")
                    .setValue(charac.zoom.toString())
                    .build())
            params.add(ZmqProtobuf.KeyValue.newBuilder()
                    .setKey("verticalViewAngle")
                    .setValue(charac.verticalViewAngle.toString())
                    .build())
            params.add(ZmqProtobuf.KeyValue.newBuilder()
                    .setKey("horizontalViewAngle")
                    .setValue(charac.horizontalViewAngle.toString())
                    .build())
            params.add(ZmqProtobuf.KeyValue.newBuilder()
                    .setKey("focalLength")
                    .setValue(charac.focalLength.toString())
                    .build())
            params.add(ZmqProtobuf.KeyValue.newBuilder()
                    .setKey("antiBanding")
                    .setValue(charac.antiBanding.toString())
                    .build())
            params.add(ZmqProtobuf.KeyValue.newBuilder()
                    .setKey("sceneMode")
                    .setValue(charac.sceneMode.toString())
                    .build())
            params.add(ZmqProtobuf.KeyValue.newBuilder()
                    .setKey("exposureCompensation")
                    .setValue(charac.exposureCompensation.toString())
                    .build())
            params.add(ZmqProtobuf.KeyValue.newBuilder()
                    .setKey("isAutoExposureLocked")
                    .setValue(charac.isAutoExposureLocked.toString())
                    .build())
            params.add(ZmqProtobuf.KeyValue.newBuilder()
                    .setKey("isAutoExposureLockSupported")
                    .setValue(charac.isAutoExposureLockSupported.toString())
                    .build())
            params.add(ZmqProtobuf.KeyValue.newBuilder()
                    .setKey("isAutoWhiteBalanceLocked")
                    .setValue(charac.isAutoWhiteBalanceLocked.toString())
                    .build())
            params.add(ZmqProtobuf.KeyValue.newBuilder()
                    .setKey("isAutoWhiteBalanceLockSupported")
                    .setValue(charac.isAutoWhiteBalanceLockSupported.toString())
                    .build())
            params.add(ZmqProtobuf.KeyValue.newBuilder()
                    .setKey("isVideoStabilized")
                    .setValue(charac.isVideoStabilized.toString())
                    .build())
            params.add(ZmqProtobuf.KeyValue.newBuilder()
                    .setKey("isVideoStabilizationSupported")
                    .setValue(charac.isVideoStabilizationSupported.toString())
                    .build())
            // The brightness is read from a device-wide setting, so every camera in the message
            // carries the same value.
            params.add(ZmqProtobuf.KeyValue.newBuilder()
                    .setKey("brightness")
                    .setValue(screenBrightnessDouble.toString())
                    .build())
            cameraBuilder.addAllMiscParams(params)
            builder.addCameras(cameraBuilder.build())
        }
        return builder.build()
    }

    //Get right camera settings in the Characteristic list depending on the ID selected by the backend
    fun getCharacteristicFromCameraRequest(cameraRequest: ZmqProtobuf.CameraRequest, cameras: List<Characteristics>): Characteristics? {
        // Because forEach is inline, the return inside the lambda leaves the whole function, so
        // the first camera with a matching ID wins. That camera's pictureSize and previewSize are
        // overwritten with the requested sizes before it is returned. If no camera matches, the
        // result is null and nothing is changed. A non-numeric request ID makes toInt throw
        // NumberFormatException.
        cameras.forEach { charac ->
            if (charac.cameraID == cameraRequest.id.toInt()) {
                charac.pictureSize = SizeUtils.convertToAXTSize(cameraRequest.getPictureSize());
                charac.previewSize = SizeUtils.convertToAXTSize(cameraRequest.getPreviewSize());
                return charac
            }
        }
        return null
    }

    /**
     * Mutates charac in place. The fps is rounded to the nearest whole value, so 29.97 becomes 30.
     * videoSize copies previewSize, so the camera request must already have been applied to this
     * object for the video to use the requested preview size.
     */
    fun getCharacteristicFromVideoRequest(startAV: ZmqProtobuf.StartAudioVideoCapture, charac: Characteristics) {
        charac.videoFps = Math.round(startAV.fps)
        charac.videoSize = charac.previewSize
    }

    /**
     * When confirmRequest or its data is null, this returns an empty result with no images.
     * Otherwise the single result is parsed with the default kind, so its image status is
     * QUALITY_OK.
     */
    fun parseData(data: Data, captureParams: CaptureParams?): IdcheckioResult {
        val idcheckioResult = IdcheckioResult()
        val processingResult = data.confirmRequest?.data
        if (processingResult != null) {
            parseProcessingResults(processingResult, idcheckioResult, captureParams)
        }
        return idcheckioResult
    }

    /**
     * Results are appended in list order. No status is passed, so every image gets QUALITY_OK.
     */
    fun parseResults(processingResults: ZmqProtobufResponse.FinalProcessingResults, captureParams: CaptureParams?): IdcheckioResult {
        val idcheckioResult = IdcheckioResult()
        for (processingResult in processingResults.resultsList) {
            parseProcessingResults(processingResult, idcheckioResult, captureParams)
        }
        return idcheckioResult
    }

    /**
     * This is the only entry point that passes a per-result status as kind, so only here can
     * images get a status other than QUALITY_OK.
     */
    fun parseSyncApiResults(processingResults: ZmqProtobuf.SyncAPIResults, captureParams: CaptureParams?): IdcheckioResult {
        val idcheckioResult = IdcheckioResult()
        for (resultStatus in processingResults.resultsList) {
            val processingResult = resultStatus.result
            val status = resultStatus.status

            parseProcessingResults(processingResult, idcheckioResult, captureParams, status)
        }
        return idcheckioResult
    }

    /**
     * Appends to idcheckioResult.images and may replace idcheckioResult.document. Callers share
     * one result object across calls to accumulate images.
     */
    private fun parseProcessingResults(processingResult: ZmqProtobufResponse.ProcessingResult, idcheckioResult: IdcheckioResult, captureParams: CaptureParams?, kind: ZmqProtobuf.UIMessage.Kind = ZmqProtobuf.UIMessage.Kind.IMAGE_OK) {
        val imagesResults = idcheckioResult.images
        val imageResult = ImageResult()
        // Unlike the face and lighting-set paths, a non-null source path is copied even when it is
        // empty.
        var imagePath = processingResult.source?.path
        if(imagePath != null){
            imageResult.source = imagePath
        }

        imagePath = processingResult.extractResult?.document?.faceImage?.path
        if (imagePath != null && imagePath.isNotEmpty()) {
            imageResult.face = imagePath
        }
        // This is true only when ADJUST_CROP maps to true. A missing entry, false, or a null
        // captureParams all count as false.
        val adjust = captureParams?.extraParameters?.get(EnumExtraParameters.ADJUST_CROP) == true

        // Adjusted crop when requested, otherwise the first page's lighting set, falling back to the smart crop
        if (adjust && processingResult.cropResult.image.path.isNotEmpty())
            // If the adjusted crop is requested but its path is empty, the else branch still tries
            // the lighting set and then the crop path.
            imageResult.cropped = processingResult.cropResult.image.path
        else {
            imagePath = processingResult.extractResult?.document?.pageList?.getOrNull(0)?.lightingSet?.path
            if (imagePath != null && imagePath.isNotEmpty()) {
                imageResult.cropped = imagePath
            } else {
                // For example, with adjust false and an empty page list, getOrNull(0) gives null,
                // so the crop path is used even if it is empty.
                processingResult.cropResult?.image?.path?.let { imageResult.cropped = it }
            }
        }

        // Maps the status to an image status. For example, OCR_CHECKSUM_KO gives INVALID_MRZ.
        // OCR_FAILED and both WITHOUT_MRZ kinds give NO_MRZ_FOUND. Any unlisted kind, including
        // the default IMAGE_OK, gives QUALITY_OK.
        val imageStatus = when (kind) {
            ZmqProtobuf.UIMessage.Kind.OCR_SUCCEEDED_WITHOUT_MRZ_DOCUMENT,
            ZmqProtobuf.UIMessage.Kind.OCR_SUCCEEDED_WITHOUT_MRZ_THIS_SIDE -> {
               ImageStatus.NO_MRZ_FOUND
            }
            ZmqProtobuf.UIMessage.Kind.OCR_CHECKSUM_KO -> ImageStatus.INVALID_MRZ
            ZmqProtobuf.UIMessage.Kind.OCR_FAILED -> ImageStatus.NO_MRZ_FOUND
            ZmqProtobuf.UIMessage.Kind.OCR_BAD_DOCTYPE -> ImageStatus.UNEXPECTED_DOCUMENT_TYPE
            ZmqProtobuf.UIMessage.Kind.IMAGE_BLUR -> ImageStatus.QUALITY_ERROR_BLUR
            ZmqProtobuf.UIMessage.Kind.IMAGE_GLARE -> ImageStatus.QUALITY_ERROR_GLARE
            ZmqProtobuf.UIMessage.Kind.IMAGE_NOT_VERIFIED -> ImageStatus.QUALITY_NOT_VERIFIED
            else -> ImageStatus.QUALITY_OK
        }
        imageResult.imageStatus = imageStatus

        // An image is added for every processing result, whatever its document type, so images can
        // outnumber documents.
        imagesResults.add(imageResult)

        // The document is reassigned for each recognised result, so with several results the last
        // recognised one wins. An unrecognised type leaves any earlier document in place.
        when (processingResult.extractResult.document.classInfo.type) {
            ZmqProtobufResponse.ClassInfo.DocumentType.IDENTITY,
            ZmqProtobufResponse.ClassInfo.DocumentType.DRIVING_LICENSE,
            ZmqProtobufResponse.ClassInfo.DocumentType.PASSPORT,
            ZmqProtobufResponse.ClassInfo.DocumentType.VISA,
            ZmqProtobufResponse.ClassInfo.DocumentType.RESIDENT_CARD ->
                idcheckioResult.document = Document.IdentityDocument()
                    .apply {
                        // The fields map is replaced wholesale. The docType entry is then set from
                        // classInfo, overwriting any docType field that came from the field list.
                        fields = createAbstractDocument(processingResult.extractResult.document, Document.IdentityDocument.Field::class.java)
                        fields[Document.IdentityDocument.Field.docType] = FieldData(processingResult.extractResult.document.classInfo.docType)
                        // Any validity other than VALID or INVALID leaves status at the initial
                        // value of the new Document.
                        when (processingResult.extractResult.document.validity) {
                            ZmqProtobufResponse.Document.Validity.VALID -> status = DocumentStatus.VALID
                            ZmqProtobufResponse.Document.Validity.INVALID -> status = DocumentStatus.INVALID
                            else -> {
                            }
                        }
                    }
            // This follows the same steps as the identity branch, but with the vehicle
            // registration field enum.
            ZmqProtobufResponse.ClassInfo.DocumentType.VEHICLE_REGISTRATION ->
                idcheckioResult.document = Document.VehicleRegistrationDocument()
                    .apply {
                        fields = createAbstractDocument(processingResult.extractResult.document, Document.VehicleRegistrationDocument.Field::class.java)
                        fields[Document.VehicleRegistrationDocument.Field.docType] = FieldData(processingResult.extractResult.document.classInfo.docType)
                        when (processingResult.extractResult.document.validity) {
                            ZmqProtobufResponse.Document.Validity.VALID -> status = DocumentStatus.VALID
                            ZmqProtobufResponse.Document.Validity.INVALID -> status = DocumentStatus.INVALID
                            else -> {
                            }
                        }
                    }
            else -> {
            }
        }
    }

    /**
     * Throws via !! when document is null. Each field key that EnumUtils.isValidEnum accepts for
     * enumClass becomes that enum constant, mapped to the field's textValue. Every other key is
     * logged at WARN and dropped. A duplicate key overwrites the earlier entry. The cast to IField
     * requires enumClass's constants to implement IField, or it throws ClassCastException.
     */
    private fun <E : Enum<E>> createAbstractDocument(document: ZmqProtobufResponse.OutputDocument?, enumClass: Class<E>): MutableMap<IField, FieldData> {
        val result = HashMap<IField, FieldData>()
        for (field in document!!.fieldV2List) {
            if (EnumUtils.isValidEnum(enumClass, field.key)) {
                val enumField = java.lang.Enum.valueOf(enumClass, field.key) as IField
                result[enumField] = FieldData(field.value.textValue)
            } else {
                LoggingService.writeLog(ProtobufUtils::class.java.name, "createAbstractDocument : Invalid enum - {${field.key};${field.value.textValue}}", EnumLogLevel.WARN)
            }
        }
        return result
    }
}
