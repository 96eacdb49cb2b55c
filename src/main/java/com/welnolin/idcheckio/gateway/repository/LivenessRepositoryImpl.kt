/*
 * Starts a liveness session through the gateway API. It logs at debug level and runs the call
 * through safeApiCall on the injected dispatcher, which is Dispatchers.IO by default. The caller
 * receives safeApiCall's ResultWrapper unchanged.
 */
package com.welnolin.idcheckio.gateway.repository

import com.welnolin.idcheckio.gateway.api.ApiExecutor
import com.welnolin.idcheckio.gateway.model.request.liveness.StartLivenessRequest
import com.welnolin.idcheckio.gateway.model.response.GatewayResponse
import com.welnolin.idcheckio.gateway.network.helper.ResultWrapper
import com.welnolin.idcheckio.gateway.network.helper.safeApiCall
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.service.log.LoggingService

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

@Singleton
class LivenessRepositoryImpl @Inject constructor(
    private val api: ApiExecutor,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) : LivenessRepository {


    /**
     * The TAG use for the log
     */
    companion object {
        /**
         * Tag passed to LoggingService for this class's log lines.
         */
        const val TAG = "LivenessRepositoryImpl"
    }


    /**
     * Only the consent and the reference document go in the request body; realm and folderUid are
     * passed to the API call separately.
     */
    override suspend fun startLiveness(
        realm: String,
        folderUid: String?,
        biometricConsent: Boolean,
        referenceDocumentUid: String
    ): ResultWrapper<GatewayResponse> {

        LoggingService.writeLog(TAG, "createFile(realm = $realm)", EnumLogLevel.DEBUG)

        val body = StartLivenessRequest(
            biometricConsent = biometricConsent,
            referenceDocumentUid = referenceDocumentUid
        )

        // folderUid may be null and is passed to api.startLiveness as it is. This method does no
        // checks on it or on realm before the call.
        return safeApiCall(dispatcher) { api.startLiveness(body,realm,folderUid) }

    }

}
