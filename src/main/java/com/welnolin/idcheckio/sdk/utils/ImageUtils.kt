package com.welnolin.idcheckio.sdk.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.YuvImage
import android.media.Image
import android.net.Uri
import android.widget.ImageView

import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.service.log.LoggingService

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

import kotlin.experimental.xor

object ImageUtils {
    private const val TAG = "ImageUtils"

    /**
     * récupère les données d'une image acquise par la caméra et les stocke dans un ByteArray
     *
     * @return bytes[] tableau de bytes qui contient l'image
     */
    fun ImageToBytes(image: Image): ByteArray {
        // Only JPEG and YUV_420_888 are accepted; other formats throw.
        return if (image.format == ImageFormat.JPEG) {
            JPEGImageToBytes(image)
        } else if (image.format == ImageFormat.YUV_420_888) {
            YUV_420_888toNV21(image)
        } else {
            throw IllegalArgumentException("Invalid image format: ${image.format}")
        }
    }

    /**
     * Copies from the buffer's position to its limit and leaves the input's position at its limit.
     * If reading started past zero, the end of the copy stays zero.
     */
    fun getRawCopy(input: ByteBuffer): ByteArray {
        val copy = ByteBuffer.allocate(input.capacity())
        copy.put(input)
        return copy.array()
    }

    fun convertYUV420ToN21(imgYUV420: Image, LUResolution: Boolean): ByteBuffer {
        // do we want a LUT resolution or an high resolution

        val yPlane = imgYUV420.planes[0]
        val yBuffer = getRawCopy(yPlane.buffer)

        val uPlane = imgYUV420.planes[1]
        val uBuffer = getRawCopy(uPlane.buffer)

        val vPlane = imgYUV420.planes[2]
        val vBuffer = getRawCopy(vPlane.buffer)

        // arraysize is size Y + size U+V
        val ySize = imgYUV420.width*imgYUV420.height
        // Sized at twice the Y plane and pre-filled with 127. With LUResolution true the chroma
        // part stays all 127, giving a grey-only image. E.g. 640x480 gives 307200 Y bytes and
        // 614400 in total.
        val imageSize = ySize*2

        val bytes = ByteArray(imageSize)
        // fill the array with grey
        bytes.fill(127.toByte(), 0, imageSize)

        val brutBytes = ByteBuffer.wrap(bytes)

        //fill Y
        for(row in 0 until imgYUV420.height) {
            // Copies width bytes per row, skipping the row stride padding.
            brutBytes.put(yBuffer, row * yPlane.rowStride, imgYUV420.width)
        }

        // Reversing only the chroma bytes written after Y turns each U,V pair into V,U and keeps
        // them right after Y. Reversing the row-major Y plane turns the image by 180 degrees.
        if (!LUResolution) {
            // fill U and V alternately
            for (row in 0 until imgYUV420.height / 2) {
                var uRow = 0
                var vRow = 0
                for (col in 0 until imgYUV420.width / 2) {
                    // Takes one U and one V sample per 2x2 pixel block; pixelStride steps over
                    // interleaved bytes in a shared plane.
                    brutBytes.put(uBuffer[row * uPlane.rowStride + uRow])
                    brutBytes.put(vBuffer[row * vPlane.rowStride + vRow])
                    uRow += uPlane.pixelStride
                    vRow += vPlane.pixelStride
                }
            }

            // reverse VU planes
            fastReverse(bytes, ySize, brutBytes.position() - ySize)
        }

        // reverse Y plane
        fastReverse(bytes, 0, ySize)

        // The returned buffer is not rewound; its position sits after the last byte written.
        return brutBytes
    }

    /**
     * récupère les données d'une image acquise par la caméra et les stocke dans un ByteArray
     *
     * @return bytes[] tableau de bytes qui contient l'image
     */
    fun YUV_420_888toNV21(image: Image): ByteArray {
        // Unpadded rows with interleaved chroma: the V buffer is copied whole as the interleaved
        // V,U part, then the last U byte, which it does not cover, is appended. E.g. 640x480:
        // 307200 Y + 153599 V + 1 = 460800 bytes, 1.5 per pixel.
        val timestamp = Timer.time
        val y = image.planes[0]
        val uv = image.planes[1]
        val v = image.planes[2]
        val uvPixelStride = v.pixelStride
        val ySize = y.buffer.remaining()
        val vSize = v.buffer.remaining()
        val timestamp2 = Timer.time
        // Rows padded past the width, or planar chroma (pixel stride 1), are copied sample by
        // sample: width x height Y, then one V,U pair per 2x2 block.
        if (y.rowStride != image.width || v.rowStride != image.width || uvPixelStride != 2) {
            val out = ByteArray(image.width * image.height * 3 / 2)
            val yBuffer = y.buffer
            val vBuffer = v.buffer
            val uBuffer = uv.buffer
            var i = 0
            for (row in 0 until image.height) for (col in 0 until image.width) out[i++] = yBuffer[row * y.rowStride + col]
            for (row in 0 until image.height / 2) for (col in 0 until image.width / 2) {
                out[i++] = vBuffer[row * v.rowStride + col * uvPixelStride]
                out[i++] = uBuffer[row * uv.rowStride + col * uv.pixelStride]
            }
            return out
        }
        val suNV21 = ySize + vSize
        val nv21 = ByteArray(suNV21 + 1)
        val time_allocate = Timer.time
        val buffer = ByteBuffer.wrap(nv21)
        // put moves each plane buffer's position to its limit.
        buffer.put(y.buffer)
        // NV21
        buffer.put(v.buffer)
        buffer.position()
        // append the last U byte
        nv21[suNV21] = uv.buffer[vSize - 1]
        val timestamp3 = Timer.time
        val log = StringBuilder()
        log.append("YUV_420_888toNV21 ")
        log.append(timestamp3 - timestamp)
        log.append(" access=")
        log.append(timestamp2 - timestamp)
        log.append(" allocate=")
        log.append(time_allocate - timestamp2)
        log.append(" read=")
        log.append(timestamp3 - time_allocate)
        LoggingService.writeLog(TAG, log.toString(), EnumLogLevel.VERBOSE, null)
        return nv21
    }

    fun NV21toJPEG(nv21: ByteArray, width: Int, height: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val yuv = YuvImage(nv21, ImageFormat.NV21, width, height, null)
        // Quality 100 over the full frame; nv21 is read as width x height NV21 data.
        yuv.compressToJpeg(Rect(0, 0, width, height), 100, out)
        return out.toByteArray()
    }

    /**
     * Reverses a section of a byte array.
     *
     * @param _bytes the byte array containing the section to be reversed.
     * @param _start the start index of the section to be reversed.
     * @param _stop the length of the section to be reversed.
     */
    fun fastReverse(_bytes: ByteArray, _start: Int, _stop: Int) {
        // Calculate the end index and the last index of the first half. The mirror of index is
        // endIndex - index - 1, so endIndex is the section's end plus its start.
        val endIndex = 2 * _start + _stop
        // This is the last index of the first half. E.g. start 2, length 4 gives half 3 and swaps
        // 2<->5 and 3<->4. An odd length leaves the middle byte in place, and a length of 0 or 1
        // swaps nothing.
        val half    = _stop / 2 + _start - 1

        // Swap each element of the first half with its mirror, using XOR
        var index = _start
        while (index <= half) {
            val old = _bytes[index]
            val newByte = _bytes[endIndex - index - 1]
            // The XOR swap relies on the two indices always differing, which holds here; equal
            // indices would zero the byte.
            _bytes[index] = (old xor newByte).toByte()
            _bytes[endIndex - index - 1] = (_bytes[index] xor _bytes[endIndex - index - 1]).toByte()
            _bytes[index] = (_bytes[index] xor _bytes[endIndex - index - 1]).toByte()
            if (index == half) {
                break
            }
            index++
        }
    }

    /**
     * récupère les données de l'image acquise par la caméra et les stocke dans un ByteArray
     *
     * @return bytes[] tableau de bytes qui contient l'image compressée en jpeg
     */
    fun JPEGImageToBytes(image: Image): ByteArray {
        // A JPEG Image has a single plane holding the compressed file, which is copied as is.
        assert(image.format == ImageFormat.JPEG)
        val time1 = Timer.time
        val buffer0 = image.planes[0].buffer
        val buffer0_bytes = ByteArray(buffer0.remaining())
        val time2 = Timer.time
        // copy bytes into the array with a bulk put
        val wrapped = ByteBuffer.wrap(buffer0_bytes)
        wrapped.put(buffer0)
        wrapped.position()
        val time4 = Timer.time
        val log = StringBuilder()
        log.append("JPEGImageToBytes ")
        log.append(time4 - time1)
        log.append(" allocate=")
        log.append(time2 - time1)
        log.append(" read=")
        log.append(time4 - time2)
        LoggingService.writeLog(TAG, log.toString(), EnumLogLevel.VERBOSE, null)
        return buffer0_bytes
    }

    /**
     * Reads in 1024-byte chunks. Any failure, including a null stream from the resolver, is logged
     * and gives null.
     */
    fun getByteArrayFromUri(context: Context, uri: Uri): ByteArray? {
        /** Function that provides a ByteArray (image data) from an image URI  */
        return try {
            val iStream = context.contentResolver.openInputStream(uri)
            val byteBuffer = ByteArrayOutputStream()
            // The stream is closed even when a read fails.
            val bytes = iStream.use { byteBuffer.use { buffer ->
                val bufferSize = 1024
                val tempBuffer = ByteArray(bufferSize)
                var len: Int
                while (iStream!!.read(tempBuffer).also { len = it } != -1) {
                    buffer.write(tempBuffer, 0, len)
                }
                buffer.toByteArray()
            } }
            bytes
        } catch (e: Exception) {
            LoggingService.writeLog(TAG, "Error when retrieving and converting image from URI", EnumLogLevel.ERROR, e)
            null
        }
    }

    /**
     * The circle radius is half the width, and SRC_IN keeps source pixels only inside it. The
     * result is then centred on a white disc 20 px larger, e.g. 100x100 becomes 120x120 with a 10
     * px white ring.
     */
    fun getCroppedBitmap(bitmap: Bitmap): Bitmap {
        /** Function that outputs a circle-cropped Bitmap  */
        val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint()
        val rect = Rect(0, 0, bitmap.width, bitmap.height)
        // make a circular bitmap
        paint.isAntiAlias = true
        canvas.drawARGB(0, 0, 0, 0)
        paint.color = Color.WHITE
        canvas.drawCircle((bitmap.width / 2).toFloat(), (bitmap.height / 2).toFloat(), (bitmap.width / 2).toFloat(), paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, rect, rect, paint)
        // create padding bitmap
        val paddingOutput = Bitmap.createBitmap(bitmap.width + 20, bitmap.height + 20, Bitmap.Config.ARGB_8888)
        val paddingCanvas = Canvas(paddingOutput)
        val paddingPaint = Paint()
        paddingCanvas.drawARGB(0, 0, 0, 0)
        paddingPaint.isAntiAlias = true
        paddingPaint.color = Color.WHITE
        paddingCanvas.drawCircle((paddingOutput.width / 2).toFloat(), (paddingOutput.height / 2).toFloat(), (paddingOutput.width / 2).toFloat(), paddingPaint)
        paddingCanvas.drawBitmap(output, 10f, 10f, paddingPaint)

        return paddingOutput
    }

    /** Function that maps a Bitmap bound to its ImageView  */
    fun getImageBounds(imageView: ImageView): RectF {
        // Returns an empty rectangle when the view has no drawable; otherwise the drawable bounds
        // mapped through the image matrix.
        val bounds = RectF()
        imageView.drawable?.let {
            val matrix = imageView.imageMatrix
            val boundsFromDrawable = RectF(it.bounds)
            matrix.mapRect(bounds, boundsFromDrawable)
        }
        return bounds
    }

    /**
     * Function that outputs the color value of a background that'll make any text overlapping have
     * enough contrast to be readable.
     *
     * @param backgroundColor integer color that represents the background color.
     * @return Integer color representing black or white depending on the {@code backgroundColor} input
     */
    fun getContrastColor(backgroundColor: Int): Int {
        // Counting the perceptive luminance - human eye favors green color...
        val luminance = 0.299 * Color.red(backgroundColor) + 0.587 * Color.green(backgroundColor) + 0.114 * Color.blue(backgroundColor)
        // Luminance is on a 0..255 scale. E.g. yellow (255,255,0) gives about 226, so black; mid
        // grey 128 gives white.
        return if (luminance > 186) Color.BLACK else Color.WHITE
    }
}
