/*
 * Converts frame sizes between the legacy camera API, android.util.Size, a protobuf Size message
 * and the SDK's own Size type. Both camera-list converters apply the same filter. They log the
 * largest width and height found, then keep only the sizes whose orientation matches that pair.
 * The object holds no state, so its functions can be called in any order.
 */
package com.welnolin.idcheckio.sdk.utils

import android.hardware.Camera
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.interfaces.camera.Size
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import com.welnolin.protobuf.zmqpb.ZmqProtobuf

object SizeUtils {
    /**
     * Copies w and h across unchanged, with no orientation handling.
     */
    fun convertToAXTSize(size: ZmqProtobuf.Size): Size {
        return Size(size.w, size.h)
    }


    /**
     * The width and height maxima are taken independently, so they may come from different
     * entries. For 1920x1080, 1280x720 and 480x640 the pair is 1920x1080, which is landscape, so
     * 480x640 is dropped. An empty list yields an empty result.
     */
    fun convertToAXTSize(sizes: List<Camera.Size>): List<Size> {
        val out: MutableList<Size> = ArrayList()
        val maxWidth = sizes.map { it.width }.maxOrNull()
        val maxHeight = sizes.map { it.height }.maxOrNull()
        LoggingService.writeLog(
            javaClass.simpleName,
            "convertToAXTSize() -> maxRes=" + maxWidth + "x" + maxHeight,
            EnumLogLevel.DEBUG
        )
        // Only the sizes with the same orientation as the maximal resolution are kept.
        for (camSize in sizes) {
            // When the maxima are equal, a size failing the first test passes the second, so every
            // size is kept: 640x480 and 480x640 give 640x640 and both survive.
            if (maxWidth == null || maxHeight == null) {
                out.add(
                    Size(camSize)
                )
            } else if (maxWidth >= maxHeight && camSize.width >= camSize.height) {
                out.add(
                    Size(camSize)
                )
            } else if (maxHeight >= maxWidth && camSize.height >= camSize.width) {
                out.add(
                    Size(camSize)
                )
            }
        }
        return out
    }

    fun convertToAXTSize(sizes: Array<android.util.Size>?): List<Size>? {
        // A null array yields a single 0x0 entry, not null or an empty list.
        if (sizes == null) return listOf(Size(0, 0))
        val out: MutableList<Size> = ArrayList()
        val maxWidth = sizes.map { it.width }.maxOrNull()
        val maxHeight = sizes.map { it.height }.maxOrNull()
        LoggingService.writeLog(
            javaClass.simpleName,
            "convertToAXTSize() -> maxRes=" + maxWidth + "x" + maxHeight,
            EnumLogLevel.DEBUG
        )
        // Only the sizes with the same orientation as the maximal resolution are kept.
        for (camSize in sizes) {
            if (maxWidth == null || maxHeight == null) {
                out.add(
                    Size(camSize)
                )
            } else if (maxWidth >= maxHeight && camSize.width >= camSize.height) {
                out.add(
                    Size(camSize)
                )
            } else if (maxHeight >= maxWidth && camSize.height >= camSize.width) {
                out.add(
                    Size(camSize)
                )
            }
        }
        return out
    }

    fun convertToProtobufSize(sizes: List<Size>): List<ZmqProtobuf.Size> {
        val out = ArrayList<ZmqProtobuf.Size>()
        for (curSize in sizes) out.add(
            ZmqProtobuf.Size.newBuilder()
                .setH(curSize.height)
                .setW(curSize.width).build()
        )
        return out
    }

    /**
     * Swaps the sides unconditionally, so a portrait size comes back landscape.
     */
    fun toPortrait(size: Size): Size {
        return Size(size.height, size.width)
    }
}
