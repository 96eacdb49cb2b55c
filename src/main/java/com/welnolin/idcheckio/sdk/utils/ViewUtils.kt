/*
 * Builds the descriptions of confirmation popups shown after a document has been read or an image
 * has been cropped. It does this by appending PopupView.Field entries, each keyed by a view id
 * from the layout, to the fieldList of a new PopupView. For an extracted result,
 * createPopupViewFromExtractedResult picks a layout by document type, adds a header, and hands the
 * decoded fieldV2List to a per-type builder; it then adds an optional face bitmap and the accept
 * and decline buttons. The crop popup follows the same path, with the cropped image decoded into a
 * bitmap that is downsampled when it is a JPEG. Fields are appended in call order, so the header
 * always comes first and the buttons last.
 */
package com.welnolin.idcheckio.sdk.utils

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import androidx.annotation.ColorInt
import androidx.constraintlayout.widget.ConstraintLayout.LayoutParams
import com.welnolin.idcheckio.sdk.R
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.bean.PopupView
import com.welnolin.idcheckio.sdk.bean.Theme
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import com.welnolin.idcheckio.sdk.service.view.mvi.SdkAction
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse.DecodedField
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse.Image
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse.Result
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse.eImageFormat.ImageFormat
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Holds no state of its own: every method reads only its arguments and writes only into the list
 * or PopupView it is given.
 */
internal object ViewUtils {

    /** Create fields to preview for documents with [fieldV2List]
     * Building fields and saving them into [fieldList]
     * */
    @SuppressLint("DefaultLocale")
    fun createFieldsForId(extractResult: Result,
                          fieldList: MutableList<PopupView.Field>,
                          context: Context) {
        // Header with document type
        fieldList.add(
                PopupView.Field(
                    R.id.idcheckio_sdk_popup_document_type,
                    PopupView.FieldsType.TEXT,
                    getDocTypeFromExtractData(extractResult, context),
                    PopupView.ValueType.STRING
                ))

        // Joins first and last names into one title whatever their order in the list, because the
        // first name is prepended and the last name appended. For example, lastNames "DUPONT" then
        // firstNames "JEAN" gives "DUPONT" and then "Jean DUPONT". With only a first name the
        // result is "Jean " with a trailing space.
        var name = ""
        // Instance fields
        extractResult.document.fieldV2List.forEach {
            // Entries with a null key are skipped, and so are keys not listed below. For names,
            // only element 0 of names.valueList is read and cast to DecodedField.Word, so an empty
            // list or a different element type throws.
            val field = when (it.key ?: return@forEach) {
                "firstNames" -> {
                    // capitalized first name is put in front of the name
                    name = "${(it.value.names.valueList[0] as DecodedField.Word).word.toLowerCase(Locale.ROOT).capitalize(
                            Locale.getDefault())} $name"
                    return@forEach // < don't add firstname to fields list
                }
                "lastNames" -> {
                    // last name is appended to the name
                    name += (it.value.names.valueList[0] as DecodedField.Word).word
                    return@forEach // < don't add lastname to fields list
                }
                "birthDate" ->
                    PopupView.Field(R.id.idcheckio_sdk_data_view_birthdate,
                            PopupView.FieldsType.TEXT,
                            it.value.textValue,
                            PopupView.ValueType.STRING)
                "documentNumber" -> PopupView.Field(R.id.idcheckio_sdk_data_view_document_number,
                        PopupView.FieldsType.TEXT,
                        it.value.textValue,
                        PopupView.ValueType.STRING)
                "nationality" -> PopupView.Field(R.id.idcheckio_sdk_data_view_country,
                        PopupView.FieldsType.TEXT,
                        it.value.textValue,
                        PopupView.ValueType.STRING)
                "gender" -> PopupView.Field(R.id.idcheckio_sdk_data_view_gender,
                        PopupView.FieldsType.TEXT,
                        it.value.textValue,
                        PopupView.ValueType.STRING)
                else -> return@forEach
            }
            // Only the date, number, nationality and gender cases reach here, one field per
            // matching entry, so a key that appears twice adds two fields.
            fieldList.add(field)
        }

        // firstname and lastname are computed separately
        if (!name.isBlank()) {
            // The combined name fills the popup title slot. It is added after the data fields and
            // left out when no name part was found.
            fieldList.add(PopupView.Field(
                    R.id.idcheckio_sdk_popup_title,
                    PopupView.FieldsType.TEXT,
                    name,
                    PopupView.ValueType.STRING))
        }
    }

    /** Create fields to preview for driving licence with [fieldV2List]
     * Building fields and saving them into [fieldList]
     * */

    private fun createFieldsForDrivingLicence(extractResult: Result,
                                              fieldList: MutableList<PopupView.Field>,
                                              context: Context) {
        // The localized document type label comes first. Here the last name is taken directly from
        // textValue, with no first-name joining as in the ID builder.
        fieldList.add(
                PopupView.Field(
                    R.id.idcheckio_sdk_popup_document_type,
                    PopupView.FieldsType.TEXT,
                    getDocTypeFromExtractData(extractResult, context),
                    PopupView.ValueType.STRING
                ))
        // Each matching key adds one field in list order. A null key or any other key adds
        // nothing.
        extractResult.document.fieldV2List.forEach {
            val field = when (it.key ?: return@forEach) {
                "emitCountry" -> PopupView.Field(R.id.idcheckio_sdk_data_view_country,
                        PopupView.FieldsType.TEXT,
                        it.value.textValue,
                        PopupView.ValueType.STRING)
                "lastNames" -> PopupView.Field(R.id.idcheckio_sdk_popup_title,
                        PopupView.FieldsType.TEXT,
                        it.value.textValue,
                        PopupView.ValueType.STRING) // title = the name
                "documentNumber" -> PopupView.Field(R.id.idcheckio_sdk_data_view_document_number,
                        PopupView.FieldsType.TEXT,
                        it.value.textValue,
                        PopupView.ValueType.STRING)
                "expirationDate" -> PopupView.Field(R.id.idcheckio_sdk_data_view_expiration_date,
                        PopupView.FieldsType.TEXT,
                        it.value.textValue,
                        PopupView.ValueType.STRING)
                else -> return@forEach // nothing on other cases
            }
            fieldList.add(field)
        }
    }

    /** Create fields to preview for vehicle registration with [fieldV2List]
     * Building fields and saving them into [fieldList]
     * */

    private fun createFieldsForVehicleRegistration(extractResult: Result,
                                                   fieldList: MutableList<PopupView.Field>,
                                                   context: Context) {
        // For vehicle registrations the document type label goes into the title slot, and the
        // document number goes into the document-type slot further down.
        fieldList.add(
                PopupView.Field(R.id.idcheckio_sdk_popup_title,
                PopupView.FieldsType.TEXT,
                getDocTypeFromExtractData(extractResult, context),
                PopupView.ValueType.STRING
                ))
        // Make and model are only collected during the loop and merged into one field afterwards.
        // If a key repeats, its last value wins.
        var makeField = ""
        var modelField = ""
        extractResult.document.fieldV2List.forEach {
            val field = when (it.key ?: return@forEach) {
                "emitCountry" -> PopupView.Field(R.id.idcheckio_sdk_data_view_emit_country,
                        PopupView.FieldsType.TEXT,
                        it.value.textValue,
                        PopupView.ValueType.STRING)
                "documentNumber" -> PopupView.Field(R.id.idcheckio_sdk_popup_document_type,
                        PopupView.FieldsType.TEXT,
                        "n° ${it.value.textValue}",
                        PopupView.ValueType.STRING)
                "make" -> {
                    makeField = it.value.textValue
                    return@forEach
                }
                "model" -> {
                    modelField = it.value.textValue
                    return@forEach
                }
                "registrationNumber" -> PopupView.Field(R.id.idcheckio_sdk_data_view_registration_number,
                        PopupView.FieldsType.TEXT,
                        it.value.textValue,
                        PopupView.ValueType.STRING)
                "vehicleNumber" -> PopupView.Field(R.id.idcheckio_sdk_data_view_vin,
                        PopupView.FieldsType.TEXT,
                        it.value.textValue,
                        PopupView.ValueType.STRING)
                else -> return@forEach
            }
            fieldList.add(field)
        }

        // make and model fields are built below
        if (makeField.isNotBlank() || modelField.isNotBlank())
            // Joined as "make model" with one space, so a missing part leaves a stray space. For
            // example, make "Renault" with a blank model gives "Renault ".
            fieldList.add(
                    PopupView.Field(R.id.idcheckio_sdk_data_view_model,
                    PopupView.FieldsType.TEXT,
                    "$makeField $modelField",
                    PopupView.ValueType.STRING)
        )
    }

    /** Create fields to preview for verso upload [fieldList] with [theme] colors,
     * hiding the skip button when [hideSkip] is set
     * */
    fun createFieldsForVerso(fieldList: MutableList<PopupView.Field>, theme: Theme, hideSkip: Boolean) {
        // header icon
        fieldList.add(
                PopupView.Field(R.id.idcheckio_sdk_popup_header,
                PopupView.FieldsType.IMAGE,
                R.drawable.ic_header_small,
                color = theme.primaryColor))
        // title
        fieldList.add(
                PopupView.Field(R.id.idcheckio_sdk_popup_title,
                PopupView.FieldsType.TEXT,
                R.string.idcheckio_sdk_scan_verso_title))
        // image
        fieldList.add(
                PopupView.Field(R.id.idcheckio_sdk_verso_view_image,
                PopupView.FieldsType.IMAGE,
                color = theme.foregroundColor))
        // Text below image
        fieldList.add(
                PopupView.Field(R.id.idcheckio_sdk_verso_view_text,
                PopupView.FieldsType.TEXT,
                color = theme.foregroundColor))
        // accept button
        fieldList.add(
                PopupView.Field(R.id.idcheckio_sdk_button_accept,
                        PopupView.FieldsType.BUTTON,
                        color = theme.primaryColor))
        // decline button littler and below accept button, shown/hidden as "skip" option
        fieldList.add(
                PopupView.Field(R.id.idcheckio_sdk_button_decline,
                PopupView.FieldsType.BUTTON,
                R.string.idcheckio_sdk_common_skip,
                color = theme.primaryColor,
                verticalBias = 0.12f,
                visibility = if (hideSkip) View.GONE else View.VISIBLE))
    }

    /** Create fields to preview for cropped image [fieldList] with [theme] used
     * */
    private fun createFieldsForCrop(fieldList: MutableList<PopupView.Field>, cropResult: Image, theme: Theme) {
        // header icon
        fieldList.add(
                PopupView.Field(R.id.idcheckio_sdk_popup_header,
                PopupView.FieldsType.IMAGE,
                R.drawable.ic_header_small,
                color = theme.primaryColor))
        // image
        if (cropResult.width > 0 && cropResult.height > 0) {
            // Added only when both dimensions are positive. JPEG data is downsampled toward 500 by
            // 500, while other formats are read as raw pixels at the stated width and height.
            fieldList.add(
                    PopupView.Field(R.id.idcheckio_sdk_crop_view_image,
                    PopupView.FieldsType.IMAGE,
                    decodeSampledBitmapFromByteArray(cropResult.data.toByteArray(),
                            cropResult.width,
                            cropResult.height,
                            cropResult.formatValue,
                            500, 500),
                    PopupView.ValueType.BITMAP))
        }
        // accept button
        fieldList.add(
                PopupView.Field(R.id.idcheckio_sdk_button_accept,
                        PopupView.FieldsType.BUTTON,
                        color = theme.primaryColor))
        // decline button littler and below accept button
        fieldList.add(
                PopupView.Field(R.id.idcheckio_sdk_button_decline,
                PopupView.FieldsType.BUTTON,
                color = theme.primaryColor,
                verticalBias = 0.12f))
    }

    /** Create [PopupView] for preview from document with the set of [fieldList] and [theme]
     * */
    fun createPopupViewFromExtractedResult(extractResult: Result,
                                           theme: Theme,
                                           context: Context) = PopupView().apply {
        // Logs the document type and the layout id at debug level before anything is built.
        LoggingService.writeLog(
                "ViewUtils",
                "createPopupViewFromExtractedResult(${extractResult.document.classInfo.docType}) -> R.layout.idcheckio_sdk_id_view=${R.layout.idcheckio_sdk_id_view}",
                EnumLogLevel.DEBUG
        )

        // The popup's two buttons send these actions. The crop popup uses the same pair.
        okButtonAction = SdkAction.AcceptConfirmPopup
        koButtonAction = SdkAction.DeclineConfirmPopup
        // Full width with wrapped height, unlike the crop popup, which wraps both dimensions.
        cllp = LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        // The large header is added before the type-specific builder runs, so it always precedes
        // the document type label.
        fieldList
                .add(
                PopupView.Field(R.id.idcheckio_sdk_popup_header,
                PopupView.FieldsType.IMAGE,
                R.drawable.ic_header_popup,
                color = theme.primaryColor))

        // IdentityCard, Passport, ResidencePermit and Visa share the ID layout and builder. A null
        // or unlisted docType leaves popupId as PopupView's default and adds no document fields,
        // but the face image and buttons are still appended.
        when (extractResult.document.classInfo.docType) {
            "IdentityCard" -> {
                popupId = R.layout.idcheckio_sdk_id_view
                createFieldsForId(extractResult, fieldList, context)
            }
            "DrivingLicense" -> {
                popupId = R.layout.idcheckio_sdk_driving_license_view
                createFieldsForDrivingLicence(extractResult, fieldList, context)
            }
            "Passport" -> {
                popupId = R.layout.idcheckio_sdk_id_view
                createFieldsForId(extractResult, fieldList, context)
            }
            "ResidencePermit" -> {
                popupId = R.layout.idcheckio_sdk_id_view
                createFieldsForId(extractResult, fieldList, context)
            }
            "VehicleRegistration" -> {
                popupId = R.layout.idcheckio_sdk_vehicle_registration_view
                createFieldsForVehicleRegistration(extractResult, fieldList, context)
            }
            "Visa" -> {
                popupId = R.layout.idcheckio_sdk_id_view
                createFieldsForId(extractResult, fieldList, context)
            }
        }

        // view face (if exists)
        if (extractResult.document.faceImage != null && extractResult.document.faceImage.width > 0 && extractResult.document.faceImage.height > 0) {
            // The face bytes are copied as raw ARGB_8888 pixels, so the data must hold at least
            // width × height × 4 bytes, or copyPixelsFromBuffer throws. The resulting bitmap is
            // then passed through ImageUtils.getCroppedBitmap.
            fieldList.add(
                    PopupView.Field(R.id.idcheckio_sdk_popup_face,
                    PopupView.FieldsType.IMAGE,
                    ImageUtils.getCroppedBitmap(Bitmap.createBitmap(
                            extractResult.document.faceImage.width,
                            extractResult.document.faceImage.height,
                            Bitmap.Config.ARGB_8888
                    ).also {
                        it.copyPixelsFromBuffer(ByteBuffer.wrap(extractResult.document.faceImage.data.toByteArray()))
                    }),
                    PopupView.ValueType.BITMAP,
                    visibility = View.VISIBLE))
        }

        // finally add accept and decline buttons
        fieldList.add(
                PopupView.Field(R.id.idcheckio_sdk_button_accept,
                        PopupView.FieldsType.BUTTON,
                        color = theme.primaryColor))
        // The decline button gets the same 0.12 vertical bias as in the other popups.
        fieldList.add(
                PopupView.Field(R.id.idcheckio_sdk_button_decline,
                        PopupView.FieldsType.BUTTON,
                        color = theme.primaryColor,
                        verticalBias = 0.12f))
    }

    /** Create [PopupView] for crop preview with the set of [fieldList] and [theme]
     * */
    fun createPopupViewFromCropResults(cropResult: Image, theme: Theme, context: Context) = PopupView().apply {
        // Uses a fixed crop layout that does not depend on the image's content.
        popupId = R.layout.idcheckio_sdk_crop_view
        okButtonAction = SdkAction.AcceptConfirmPopup
        koButtonAction = SdkAction.DeclineConfirmPopup
        // Both dimensions wrap content, and allParents() is applied before the margins are set.
        cllp = LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
            allParents()
            // Converts 8 dp to pixels. For example, a density of 2.75 gives 22 px on every side.
            val margin = (8f * context.resources.displayMetrics.density).roundToInt()
            setMargins(margin, margin, margin, margin )
        }
        // The header, optional image and buttons are filled into this PopupView's own fieldList.
        createFieldsForCrop(fieldList, cropResult, theme)
    }

    /** Adjust alpha of [color] with [alpha]
     * */
    fun adjustAlpha(@ColorInt color: Int, alpha: Float): Int {
        // Scales the existing alpha rather than replacing it. For example, alpha 255 with factor
        // 0.5 is 127.5, which rounds to 128. A factor between 0 and 1 keeps the result in the 0 to
        // 255 range, and red, green and blue pass through unchanged.
        val alphaC = (Color.alpha(color) * alpha).roundToInt()
        val red = Color.red(color)
        val green = Color.green(color)
        val blue = Color.blue(color)
        return Color.argb(alphaC, red, green, blue)
    }

    // decode an image from byte array of format [imageFormat]
    // set [width] and [height] with [reqWidth] and [reqHeight] for decoding image
    private fun decodeSampledBitmapFromByteArray(byteArray: ByteArray, width: Int, height: Int, imageFormat: Int, reqWidth: Int, reqHeight: Int): Bitmap =
        if (imageFormat == ImageFormat.JPEG.number) {
            // JPEG data is decoded in two passes so that it can be downsampled without first
            // loading the full-size pixels.
            BitmapFactory
                .Options()
                .run {
                    // The bounds-only pass fills outWidth and outHeight and allocates no bitmap.
                    // Its return value is ignored.
                    inJustDecodeBounds = true
                    BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size, this)
                    // Must run after the bounds pass, because the calculation reads outWidth and
                    // outHeight from these same options.
                    inSampleSize = calculateInSampleSize(this, reqWidth, reqHeight)
                    inJustDecodeBounds = false
                    // Turning inJustDecodeBounds off makes this second pass return the actual
                    // bitmap, reduced by inSampleSize. That bitmap becomes the result of run.
                    BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size, this)
                }
        } else {
            // Any other format is treated as uncompressed ARGB_8888 pixels, and the new bitmap
            // itself is returned.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
                it.copyPixelsFromBuffer(ByteBuffer.wrap(byteArray))
                val out = ByteArrayOutputStream()
                it.compress(Bitmap.CompressFormat.JPEG, 90, out)
                out.close()
            }
        }

    // calculate [options] of bitmap for [reqWidth] and [reqHeight] expectations
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        // Reads the real image size that the bounds-only decode stored in the options.
        val (height: Int, width: Int) = options.run { outHeight to outWidth }
        var inSampleSize = 1

        // Images no larger than the request keep a sample size of 1, so a 400 × 300 image is
        // decoded at full size.
        if (height > reqHeight || width > reqWidth) {

            val halfHeight: Int = height / 2
            val halfWidth: Int = width / 2

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }

        // Always a power of two, starting at 1.
        return inSampleSize
    }

    // extract the document type from [extractResult] result and return it
    private fun getDocTypeFromExtractData(extractResult: Result, context: Context): String =
            extractResult.document.classInfo.docType?.let {
                when (it) {
                    "VehicleRegistration" -> context.getString(R.string.idcheckio_sdk_doctype_vehicleregistration)
                    "Visa" -> context.getString(R.string.idcheckio_sdk_doctype_visa)
                    "IdentityCard" -> context.getString(R.string.idcheckio_sdk_doctype_identitycard)
                    "ResidencePermit" -> context.getString(R.string.idcheckio_sdk_doctype_residencepermit)
                    "DrivingLicense" -> context.getString(R.string.idcheckio_sdk_doctype_drivinglicense)
                    "Passport" -> context.getString(R.string.idcheckio_sdk_doctype_passport)
                    else -> ""
                }
            } ?: ""
}
