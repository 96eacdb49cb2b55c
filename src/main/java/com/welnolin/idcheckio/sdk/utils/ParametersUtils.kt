/*
 * Checks a CaptureParams against its document type's profile and reports every problem in one
 * message. checkParameters first runs parseExtraParameters, which type-checks each extra
 * parameter, converts accepted booleans, integers and file sizes in place, and formats failures
 * through the two message helpers. It then collects incompatible parameters, missing mandatory
 * extras and forbidden extras that are present, and appends each non-empty group under a localized
 * heading. The result is null on success, otherwise an INCOMPATIBLE_PARAMETERS ErrorMsg.
 */
package com.welnolin.idcheckio.sdk.utils

import android.content.Context

import com.welnolin.idcheckio.sdk.R
import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.DocumentType
import com.welnolin.idcheckio.sdk.bean.EnumExtraParameters
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.bean.EnumParameters
import com.welnolin.idcheckio.sdk.bean.FileSize
import com.welnolin.idcheckio.sdk.bean.IntegrityCheck
import com.welnolin.idcheckio.sdk.bean.ParametersType
import com.welnolin.idcheckio.sdk.bean.SdkEnvironment
import com.welnolin.idcheckio.sdk.bean.SdkEnvironmentInternal
import com.welnolin.idcheckio.sdk.interfaces.ErrorMsg
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioError
import com.welnolin.idcheckio.sdk.service.log.LoggingService

object ParametersUtils {

    /**
     * Only the first error gets the localized params_wrong heading. Later errors just go on a new
     * line, so two errors read: heading, newline, first error, newline, second error.
     */
    private fun completeErrorMessage(context: Context, msg: String, ext: String): String {
        return ("""${if (msg.isEmpty()) msg + context.getResources().getString(R.string.idcheckio_sdk_params_wrong) else msg}
$ext""")
    }

    /**
     * @param context
     * @param param the extra parameter in error
     * @param received the received value
     * @param expected the expected type
     * @return the error message
     */
    private fun getParametersErrorMessage(context: Context, param: EnumExtraParameters, received: String, expected: String): String {
        // For example, key NAME with expected INTEGER and received abc gives NAME(<expected
        // label>INTEGER, <received label>abc), with both labels read from string resources.
        return param.name + "(" + context.resources.getString(R.string.idcheckio_sdk_params_expected) + expected + ", " + context.resources.getString(R.string.idcheckio_sdk_params_received) + received + ")"
    }

    /**
     * @param captureParams
     * @param context
     * @return the error message if needed
     */
    private fun parseExtraParameters(captureParams: CaptureParams, context: Context) : String {
        var errorMsg = ""
        // Accepted values are written back through params with their converted type, while failed
        // ones keep their value as given and only add to errorMsg.
        val params = captureParams.extraParameters
        for (param in captureParams.extraParameters) {
            when (param.key.type) {
                // Only the exact lowercase strings true and false pass, so True or 1 are reported
                // as type errors.
                ParametersType.BOOLEAN -> if (param.value.toString() == "true" || param.value.toString() == "false") {
                    params[param.key] = param.value.toString().toBoolean()
                } else {
                    errorMsg = completeErrorMessage(context, errorMsg, getParametersErrorMessage(context, param.key, param.value.toString(), param.key.type.name))
                }
                // toInt rejects decimals, blanks and values outside the Int range, such as
                // 3000000000; these are reported instead of converted.
                ParametersType.INTEGER -> try {
                    params[param.key] = param.value.toString().toInt()
                } catch (e: NumberFormatException) {
                    errorMsg = completeErrorMessage(context, errorMsg, getParametersErrorMessage(context, param.key, param.value.toString(), param.key.type.name))
                }
                // A name from either SdkEnvironmentInternal or SdkEnvironment is accepted, but
                // unlike the other types it is left unconverted.
                ParametersType.SDK_ENVIRONMENT -> {
                    if (!EnumUtils.isValidEnum(SdkEnvironmentInternal::class.java, param.value.toString())
                            && !EnumUtils.isValidEnum(SdkEnvironment::class.java, param.value.toString())) {
                        errorMsg = completeErrorMessage(context, errorMsg, getParametersErrorMessage(context, param.key, param.value.toString(), param.key.type.name))
                    }
                }
                // Valid names are replaced by the matching FileSize constant.
                ParametersType.FILE_SIZE -> {
                    if (EnumUtils.isValidEnum(FileSize::class.java, param.value.toString())) {
                        params[param.key] = FileSize.valueOf(param.value.toString())
                    } else {
                        errorMsg = completeErrorMessage(context, errorMsg, getParametersErrorMessage(context, param.key, param.value.toString(), param.key.type.name))
                    }
                }
                else -> {}
            }
        }
        return errorMsg
    }

    /**
     * check incompatibilities between [EnumParameters] and [EnumExtraParameters] inside [CaptureParams]
     *
     * @param captureParams
     * @param context
     * @param analysis set to true for the analysis of images already captured (Idcheckio.analyze)
     * @return null if everything is ok, else a message explaining what is incoherent
     */
    fun checkParameters(captureParams: CaptureParams, context: Context, analysis: Boolean = false) : ErrorMsg? {
        // The profile decides which parameters may leave their defaults and which extras are
        // mandatory or forbidden.
        val profile = captureParams.documentType.profile
        var errorMsg = parseExtraParameters(captureParams, context)

        // Incompatible parameters are kept as name and value pairs, and the other two groups as
        // names, each printed later under its own heading.
        var incompatibleParamList = ArrayList<Pair<String, String>>()
        var mandatoryParamList = ArrayList<String>()
        var forbiddenParamList = ArrayList<String>()

        // In analysis mode (no capture) a liveness or selfie document type is itself forbidden,
        // and eMRTD reading is incompatible.
        if (analysis) {
            // Only the first ten declared DocumentType values are searched, then narrowed to
            // LIVENESS and SELFIE.
            val livenessDocuments =
                DocumentType.values().slice(0..9).filter { it === DocumentType.LIVENESS || it === DocumentType.SELFIE }
            if (livenessDocuments.contains(captureParams.documentType)) {
                forbiddenParamList.add(captureParams.documentType.name)
            }

            // The safe cast yields null when the parameter is absent or not an IntegrityCheck, and
            // that skips the check.
            val integrityCheck = captureParams.parameters[EnumParameters.INTEGRITY_CHECK] as? IntegrityCheck
            if (integrityCheck != null && integrityCheck.readEmrtd) {
                incompatibleParamList.add(Pair(EnumParameters.INTEGRITY_CHECK.toString(), integrityCheck.toString()))
            }
        }

        for (param in captureParams.parameters) {
            // The reference value is the document type's special default when one exists,
            // otherwise the key's general default.
            val isParamDefaultIfSpecialValue = param.key.getSpecialDefaultValue(captureParams.documentType) ?: param.key.defaultValue
            // A parameter is flagged only when it differs from that reference and its key is not
            // in the profile, so an unlisted key left at its default passes.
            if (isParamDefaultIfSpecialValue != param.value && !profile.isPresent(param.key)) {
                incompatibleParamList.add(Pair(param.key.toString(), param.value.toString()))
            }
        }

        for (extraParam in profile.extraParamsMandatory) {
            if (!captureParams.extraParameters.containsKey(extraParam)) {
                mandatoryParamList.add("" + extraParam)
            }
        }

        for (extraParam in profile.extraParamsForbidden) {
            if (captureParams.extraParameters.containsKey(extraParam)) {
                forbiddenParamList.add("" + extraParam)
            }
        }

        // Null means success, and type errors from parsing alone are enough to produce an error.
        if (incompatibleParamList.isEmpty() && mandatoryParamList.isEmpty() && forbiddenParamList.isEmpty()
            && errorMsg.isBlank()) {
            return null
        } else {
            if (incompatibleParamList.isNotEmpty()) {
                // A newline is added only when text already exists, so a lone incompatible group
                // reads "<heading> KEY(value) KEY2(value2)" with no leading blank line.
                errorMsg += if (errorMsg.isBlank()) "" else "\n"
                errorMsg += context.resources.getString(R.string.idcheckio_sdk_params_incompatible)
                for (param in incompatibleParamList) {
                    errorMsg += " ${param.first}(${param.second})"
                }
            }
            if (mandatoryParamList.isNotEmpty()) {
                errorMsg += if (errorMsg.isBlank()) "" else "\n"
                errorMsg += context.resources.getString(R.string.idcheckio_sdk_params_mandatory)
                for (param in mandatoryParamList) {
                    errorMsg += " $param"
                }
            }
            if (forbiddenParamList.isNotEmpty()) {
                errorMsg += if (errorMsg.isBlank()) "" else "\n"
                errorMsg += context.resources.getString(R.string.idcheckio_sdk_params_forbidden)
                for (param in forbiddenParamList) {
                    errorMsg += " $param"
                }
            }
            LoggingService.writeLog(this.javaClass.simpleName, "checkParameters : error occurred : $errorMsg", EnumLogLevel.ERROR)
        }
        // This line is reached only when something was found, since success returned null above.
        return ErrorMsg(IdcheckioError.INCOMPATIBLE_PARAMETERS, null, errorMsg)
    }
}
