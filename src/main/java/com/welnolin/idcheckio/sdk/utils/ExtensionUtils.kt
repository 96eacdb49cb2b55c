package com.welnolin.idcheckio.sdk.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.nfc.NfcAdapter
import android.os.Build
import android.provider.Settings
import android.util.TypedValue

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import com.welnolin.idcheckio.sdk.bean.EmrtdSession
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.interfaces.ErrorMsg
import com.welnolin.idcheckio.sdk.interfaces.result.FieldData
import com.welnolin.idcheckio.sdk.interfaces.result.IdcheckioResult
import com.welnolin.idcheckio.sdk.interfaces.result.ImageResult
import com.welnolin.idcheckio.sdk.service.log.LoggingService

/**
 * Scales by the display density, e.g. 16 dp at density 2.0 gives 32 px.
 */
internal fun Context.convertDpToPixelF(dp: Float): Float {
    val metrics = resources.displayMetrics
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics)
}

/**
 * Truncates toward zero, e.g. 10.6 px becomes 10.
 */
internal fun Context.convertDpToPixel(dp: Float): Int = convertDpToPixelF(dp).toInt()

/**
 * Below API 23 this does nothing; from 23 on it opens the screen where the user grants
 * write-settings access for this package.
 */
internal fun Context.allowWritePermission() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                Uri.parse("package:" + this.packageName))
        this.startActivity(intent)
    }
}

/**
 * Below API 23 this is always true. setBrightness and restoreAutoBrightness write system settings,
 * so check this before calling them.
 */
internal val Context.canWrite: Boolean
    get() {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Settings.System.canWrite(this)
        } else {
            true
        }
    }

/**
 * Gives -1 when the setting is missing, after logging the error.
 */
internal val Context.brightness
    get() = try {
        Settings.System.getInt(contentResolver,
            Settings.System.SCREEN_BRIGHTNESS)
    } catch (snfe : Settings.SettingNotFoundException) {
        LoggingService.writeLog("ExtensionUtils", "Context.brightness: erreur de lecture du SCREEN_BRIGHTNESS : ${snfe.message}", EnumLogLevel.ERROR, snfe)
        -1
    }

internal val Context.brightnessAsFloat: Float
    get() {
        LoggingService.writeLog("ExtensionUtils", "Context.brightnessAsFloat: Actual Brightness Settings value = $brightness", EnumLogLevel.VERBOSE)
        // Maps the 0..255 setting to 0..1, e.g. 128 gives about 0.502; a missing setting reads as
        // -1 and gives about -0.0039.
        return brightness / 255f
    }

internal val Context.brightnessMode
    get() = try {
        Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE)
    } catch (snfe : Settings.SettingNotFoundException) {
        LoggingService.writeLog("ExtensionUtils", "Context.brightnessMode: erreur de lecture du SCREEN_BRIGHTNESS_MODE : ${snfe.message}", EnumLogLevel.ERROR, snfe)
        -1
    }

/**
 * The mode is switched to manual before the level is written, since automatic mode would keep
 * changing the level.
 */
internal fun Context.setBrightness(value : Int) {
    LoggingService.writeLog("ExtensionUtils", "Context.setBrightness($value)", EnumLogLevel.VERBOSE)
    Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
    Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, value)
}

/**
 * Only the mode is reset; the SCREEN_BRIGHTNESS value written by setBrightness stays stored.
 */
internal fun Context.restoreAutoBrightness() {
    LoggingService.writeLog("ExtensionUtils", "Context.restoreAutoBrightness", EnumLogLevel.VERBOSE)
    Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
}

/**
 * A null default adapter means the device has no NFC hardware.
 */
fun Context.isNfcAvailable() = NfcAdapter.getDefaultAdapter(this) != null

/**
 * Gives false when there is no adapter. A throwing isEnabled read is tried once more, and a second
 * failure also gives false.
 */
fun Context.isNfcEnabled() : Boolean {
    var nfcIsOn = false
    val nfcAdapter = NfcAdapter.getDefaultAdapter(this)
    if(nfcAdapter != null) {
        try {
            nfcIsOn = nfcAdapter.isEnabled
        } catch (e : Exception) {
            nfcIsOn = try {
                nfcAdapter.isEnabled
            } catch (e1 : Exception) {
                false
            }
        }
    }
    return nfcIsOn
}

/**
 * Pin a view to its parent right, left, top or bottom, or a combination of these.
 *
 * @receiver the view that will be pinned to the parent.
 *
 * @param leftToParent boolean, true if the view's left side must be pinned to its parent.
 * @param topToParent vertical boolean, true if the view's top side must be pinned to its parent.
 * @param rightToParent boolean, true if the view's right side must be pinned to its parent.
 * @param bottomToParent boolean, true if the view's bottom side must be pinned to its parent.
 */
internal fun ConstraintLayout.LayoutParams.parent(leftToParent: Boolean = false, topToParent: Boolean = false, rightToParent: Boolean = false, bottomToParent: Boolean = false) {
    // Only sides passed as true are set; the others keep whatever constraint they already had.
    if (topToParent) {
        topToTop = ConstraintSet.PARENT_ID
    }
    if (bottomToParent) {
        bottomToBottom = ConstraintSet.PARENT_ID
    }
    if (leftToParent) {
        leftToLeft = ConstraintSet.PARENT_ID
    }
    if (rightToParent) {
        rightToRight = ConstraintSet.PARENT_ID
    }
}

/**
 * Pin a view to all sides of its parent.
 *
 * @receiver the view that will be pinned to the parent.
 */
internal fun ConstraintLayout.LayoutParams.allParents() {
    topToTop = ConstraintSet.PARENT_ID
    bottomToBottom = ConstraintSet.PARENT_ID
    leftToLeft = ConstraintSet.PARENT_ID
    rightToRight = ConstraintSet.PARENT_ID
}

//region json

/**
 * Convert [IdcheckioResult] to its json representation.
 *
 * @return generated json [String].
 */
fun IdcheckioResult.toJson(): String {
    var imagesJson = ""
    images.forEach {
        imagesJson += "${it.toJson()},"
    }
    imagesJson = imagesJson.removeSuffix(",")

    val folderUidJson = folderUid?.let {
        ",\"folderUid\":\"$folderUid\""
    } ?: ""

    val taskUidJson = taskUid?.let {
        ",\"taskUid\":\"$taskUid\""
    } ?: ""

    val documentUidJson = documentUid?.let {
        ",\"documentUid\":\"$documentUid\""
    } ?: ""

    var attachmentTaskUidsJson = attachmentTaskUids?.let { attachmentTaskUids ->
        var attachmentJson = ""
        attachmentTaskUids.forEach {
            attachmentJson += "\"$it\","
        }
        attachmentJson.removeSuffix(",")
    }?: ""

    // An empty attachment list also leaves an empty string, so the key is left out just as for
    // null.
    if (attachmentTaskUidsJson.isNotEmpty()) {
        attachmentTaskUidsJson = ",\"attachmentTaskUids\":[$attachmentTaskUidsJson]"
    }
    var attachmentDocumentUidsJson = attachmentDocumentUids?.let { attachmentDocumentUids ->
        var attachmentJson = ""
        attachmentDocumentUids.forEach {
            attachmentJson += "\"$it\","
        }
        attachmentJson.removeSuffix(",")
    }?: ""

    if (attachmentDocumentUidsJson.isNotEmpty()) {
        attachmentDocumentUidsJson = ",\"attachmentDocumentUids\":[$attachmentDocumentUidsJson]"
    }

    // sessionInfos is written only when non-empty. Each optional part carries its own leading
    // comma, so any subset of them joins into valid separators.
    var sessionInfosJson = ""
    if(sessionInfos.isNotEmpty()) {
        var infos = ""
        sessionInfos.forEach {
            infos+="${it.toJson()},"
        }
        infos = infos.removeSuffix(",")
        sessionInfosJson = ",\"sessionInfos\":[${infos}]"
    }

    var jsonDocument = ""
    document?.toJson()?.let { jsonDoc ->
        jsonDocument = jsonDoc
    }

    // The braces around the document value are added here, so document's toJson output goes inside
    // them. A null document gives "document":{}, e.g. no images and no document yields
    // {"images":[],"document":{}}.
    return "{\"images\":[${imagesJson}],\"document\":{$jsonDocument}"+
        "$folderUidJson$taskUidJson$documentUidJson$attachmentTaskUidsJson$attachmentDocumentUidsJson$sessionInfosJson}"
}

/**
 * Convert [EmrtdSession] to its json representation.
 *
 * @return generated json [String].
 */
fun EmrtdSession.toJson() : String {
    var apduList = ""
    apdu.forEach {
        apduList += "\"${it.key}\":${it.value},"
    }
    apduList = apduList.removeSuffix(",")

    // Keys are quoted, but initMessage and each apdu value are inserted as their string form
    // without quotes, so they must already read as JSON values.
    return "{\"initMessage\":$initMessage,\"apdu\":{$apduList}}"
}

/**
 * Convert [FieldData] to its json representation.
 *
 * @return generated json [String].
 */
fun FieldData.toJson() : String {
    // Backslashes, double quotes and line feeds are escaped; the rest of the value is copied as it is.
    return "{\"value\":\"${value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n","\\n")}\"}"
}

/**
 * Convert [IdcheckioResult.images] content to its json representation.
 *
 * @return generated json [String].
 */
fun ImageResult.toJson() : String {
    return "{\"source\":\"$source\",\"cropped\":\"$cropped\",\"face\":\"$face\",\"imageStatus\":\"${imageStatus}\"}"
}

/**
 * Convert [IdcheckioResult.sessionInfos] content to its json representation.
 *
 * @return generated json [String].
 */
fun ErrorMsg.toJson() : String {
    return "{\"type\":\"$type\",\"code\":\"$code\",\"message\":\"${message}\"}"
}

//endregion
