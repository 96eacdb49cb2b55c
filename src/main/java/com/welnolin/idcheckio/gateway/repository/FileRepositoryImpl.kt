/*
 * Creates gateway files and adds attachments to a folder. Each method logs its arguments at debug
 * level, builds a request body and runs the API call through safeApiCall on the injected
 * dispatcher, which is Dispatchers.IO unless another is supplied. The ResultWrapper from
 * safeApiCall is returned without further handling. createFile also tags the request with device
 * and SDK details and a fresh random uid.
 */
package com.welnolin.idcheckio.gateway.repository

import android.os.Build
import android.util.Base64

import com.welnolin.idcheckio.gateway.api.ApiExecutor
import com.welnolin.idcheckio.gateway.model.request.file.AttachmentRequest
import com.welnolin.idcheckio.gateway.model.request.file.FileRequest
import com.welnolin.idcheckio.gateway.model.response.GatewayResponse
import com.welnolin.idcheckio.gateway.network.helper.ResultWrapper
import com.welnolin.idcheckio.gateway.network.helper.safeApiCall
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.component.Idcheckio
import com.welnolin.idcheckio.sdk.service.log.LoggingService

import java.util.UUID

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

@Singleton
class FileRepositoryImpl @Inject constructor(
    private val api: ApiExecutor,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) : FileRepository {


    /**
     * The TAG use for the log
     */
    companion object {
        const val TAG = "FileRepositoryImpl"
    }


    override suspend fun addAttachment(
        realm: String,
        folderUid: String,
        bytes: ByteArray,
        filename: String
    ): ResultWrapper<GatewayResponse> {

        LoggingService.writeLog(TAG, "createFile(realm = $realm, folderUid = $folderUid, filename = $filename)", EnumLogLevel.DEBUG)

        // The whole byte array is encoded into one Base64 string held in memory, and NO_WRAP keeps
        // that output on a single line with no line breaks.
        val body = AttachmentRequest(
            fileName = filename,
            contentBase64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
        )

        return safeApiCall(dispatcher) { api.addAttachment(body,realm,folderUid) }

    }

    override suspend fun createFile(realm: String): ResultWrapper<GatewayResponse> {

        LoggingService.writeLog(TAG, "createFile(realm = $realm)", EnumLogLevel.DEBUG)

        val body = FileRequest(
            tags = mutableListOf<String>().apply {
                add("IDCheck.io Mobile SDK")
                // In each tag value, commas are replaced by hyphens, so a model reported as "A,B"
                // is sent as "A-B". A null value is interpolated as the text null.
                add("Device : ${Build.DEVICE?.replace(",", "-")}")
                add("Model : ${Build.MODEL?.replace(",", "-")}")
                add("Api Version : ${Build.VERSION.SDK_INT.toString().replace(",", "-")}")
                add("Sdk Version : ${Idcheckio.sdkVersion.replace(",", "-")}")
            },
            uid = UUID.randomUUID().toString()
        )

        return safeApiCall(dispatcher) { api.createFile(body,realm) }

    }

}
