/*
 * Holds the source, cropped and face image strings plus a quality status for one capture.
 */
package com.welnolin.idcheckio.sdk.interfaces.result

import com.welnolin.idcheckio.sdk.interfaces.ImageStatus
import java.io.Serializable

/**
 * Image message
 */
class ImageResult : Serializable {
    var source: String = ""
    var cropped: String = ""
    var face: String = ""
    /**
     * Starts as QUALITY_OK until set otherwise.
     */
    var imageStatus =  ImageStatus.QUALITY_OK
}
