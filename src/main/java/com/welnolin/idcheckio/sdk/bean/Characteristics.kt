/*
 * Extends CameraData with nullable camera settings, the chosen preview, picture and video sizes,
 * the video format and rate, the capture type and recording flags. Each nullable field stays null
 * until some caller assigns it. getHardwareLevelAsString turns the stored integer level into a
 * fixed label. toString joins these fields with values read from the CameraData getters into one
 * debug line.
 */
package com.welnolin.idcheckio.sdk.bean

import com.welnolin.idcheckio.sdk.interfaces.camera.CameraData
import com.welnolin.idcheckio.sdk.interfaces.camera.Size
import com.welnolin.idcheckio.sdk.service.camera.CameraType

class Characteristics : CameraData() {

    var focalLength: Float? = null
    var sensorSize: String? = null
    /**Zoom of the camera */
    var zoom: Int? = null
    var horizontalViewAngle: Double? = null
    var verticalViewAngle: Double? = null
    var antiBanding: String? = null
    var sceneMode: String? = null
    var exposureCompensation: Int? = null
    var isAutoExposureLocked: Boolean? = null
    var isAutoExposureLockSupported: Boolean? = null
    var isAutoWhiteBalanceLocked: Boolean? = null
    var isAutoWhiteBalanceLockSupported: Boolean? = null
    var isVideoStabilized: Boolean? = null
    var isVideoStabilizationSupported: Boolean? = null

    //Value of CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL
    var hardWareLevel: Int? = null
    /**
     * These are single chosen sizes. toString also prints the size lists that come from the
     * CameraData getters.
     */
    var previewSize: Size? = null
    var pictureSize: Size? = null
    var videoSize: Size? = null
    var videoFormat: String ?= null
    var videoFps: Int = 30 //30fps by default
    var imageFormat: String? = null

    /**
     * Starts as PREVIEW until the capture mode is set.
     */
    var captureType : CameraType = CameraType.PREVIEW
    /**
     * Allows you to know if the preview can be recorded and if we can grab
     * picture during a record
     */
    var canRecordAndGrabPreviews = false
    /**
     * Null means no action id has been assigned. withAudio below starts as false.
     */
    var videoActionId : Int? = null
    var withAudio : Boolean = false
    //Source used to set timeStamp to frames
    var timeSource : String? = null

    /*
     * Get the Hardware level of the camera2 API as a string
     * Do not use camera2 constants to make this compatible with camera1 API (no CameraCharacteristics.xxx)
     * */
    fun getHardwareLevelAsString(): String {
        // The mapping is spelled out by hand. For example, a level of 2 gives "LEGACY", while null
        // or any value outside 0..4, such as 5, falls through to "UNKNOWN".
        return when(hardWareLevel) {
            0 -> "LIMITED"
            1 -> "FULL"
            2 -> "LEGACY"
            3 -> "LEVEL_3"
            4 -> "EXTERNAL"
            else -> "UNKNOWN"
        }
    }

    /**
     * The camera id, enabled state, orientation, facing, model, flash and size lists are read
     * through CameraData getters, so they reflect the parent state when this is called.
     * hardWareLevel is printed as the raw integer rather than its label.
     */
    override fun toString(): String {
        return "Characteristics(previewSizeList=${this.getPreviewSizeList()}, " +
                "pictureSizeList=${this.getPictureSizeList()}, " +
                "videoSizeList=${this.getVideoSizeList()}, " +
                "cameraID=${this.getCameraID()}, " +
                "isEnabled=${this.isEnabled()}, " +
                "orientationValue=${this.getOrientationValue()}, " +
                "facing=${this.getFacing()}, " +
                "previewSize=$previewSize, " +
                "pictureSize=$pictureSize, " +
                "videoSize=$videoSize, " +
                "modelName=${this.getModelName()}, " +
                "isFlashAvailable=${this.isFlashAvailable()}, " +
                "imageFormat=$imageFormat, " +
                "videoFormat=$videoFormat, " +
                "videoFps=$videoFps, " +
                "captureType=$captureType, " +
                "videoActionId=$videoActionId, " +
                "withAudio=$withAudio, " +
                "canRecordAndGrabPreviews=$canRecordAndGrabPreviews, " +
                "hardWareLevel=$hardWareLevel, " +
                "focalLength=$focalLength, " +
                "sensorSize=$sensorSize, " +
                "zoom=$zoom, " +
                "horizontalViewAngle=$horizontalViewAngle, " +
                "verticalViewAngle=$verticalViewAngle, " +
                "antiBanding=$antiBanding, " +
                "sceneMode=$sceneMode, " +
                "exposureCompensation=$exposureCompensation, " +
                "isAutoExposureLocked=$isAutoExposureLocked, " +
                "isAutoExposureLockSupported=$isAutoExposureLockSupported, " +
                "isAutoWhiteBalanceLocked=$isAutoWhiteBalanceLocked, " +
                "isAutoWhiteBalanceLockSupported=$isAutoWhiteBalanceLockSupported, " +
                "isVideoStabilized=$isVideoStabilized, " +
                "isVideoStabilizationSupported=$isVideoStabilizationSupported)," +
                "timeSource=$timeSource"
    }

}
