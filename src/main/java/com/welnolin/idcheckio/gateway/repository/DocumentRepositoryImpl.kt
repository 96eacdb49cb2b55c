/*
 * Wraps the gateway's document endpoints: each of the four methods logs its identifiers at DEBUG
 * level, then hands one ApiExecutor call to safeApiCall with the injected dispatcher and returns
 * the resulting ResultWrapper. Apart from the ApiExecutor and dispatcher, the singleton keeps no
 * state, so nothing here ties the calls to an order.
 */
package com.welnolin.idcheckio.gateway.repository

import com.welnolin.idcheckio.gateway.api.ApiExecutor
import com.welnolin.idcheckio.gateway.model.request.document.DocumentRequest
import com.welnolin.idcheckio.gateway.model.request.document.StartEmrtdRequest
import com.welnolin.idcheckio.gateway.model.request.document.UpdateDocumentRequest
import com.welnolin.idcheckio.gateway.model.response.DocumentResponse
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
internal class DocumentRepositoryImpl @Inject constructor(
    private val api: ApiExecutor,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) : DocumentRepository {

    override suspend fun checkDocument(realm: String, documentUid: String): ResultWrapper<GatewayResponse> {
        LoggingService.writeLog(TAG, "checkDocument(realm = $realm, documentUid = $documentUid)", EnumLogLevel.DEBUG)
        return safeApiCall(dispatcher) {
            // checkDocument and startEmrtd pass realm first, then documentUid, which matches
            // ApiExecutor's order for those calls.
            api.checkDocument(realm, documentUid)
        }
    }

    override suspend fun createDocument(
        realm: String,
        folderUid: String,
        request: DocumentRequest
    ): ResultWrapper<DocumentResponse> {
        // Of the request, only documentType is logged, not the rest of its body.
        LoggingService.writeLog(
            TAG,
            "createDocument(realm = $realm, folderUid = $folderUid, documentType = ${request.documentType})",
            EnumLogLevel.DEBUG
        )
        return safeApiCall(dispatcher) {
            // Here the request comes first and realm and folderUid follow; swapping the two
            // Strings would still compile, so keep this order.
            api.createDocument(request, realm, folderUid)
        }
    }

    override suspend fun startEmrtd(
        realm: String,
        documentUid: String,
        request: StartEmrtdRequest
    ): ResultWrapper<GatewayResponse> {
        // The StartEmrtdRequest body is not logged at all, only the realm and document uid.
        LoggingService.writeLog(TAG, "startEmrtd(realm = $realm, documentUid = $documentUid)", EnumLogLevel.DEBUG)
        return safeApiCall(dispatcher) {
            api.startEmrtd(realm, documentUid, request)
        }
    }

    /**
     * Returns ResultWrapper<Unit>, so callers get no payload back, unlike the other three methods.
     */
    override suspend fun updateDocument(
        realm: String,
        documentUid: String,
        request: UpdateDocumentRequest
    ): ResultWrapper<Unit> {
        // nfcAuthorized is the only request field written to the log.
        LoggingService.writeLog(
            logTag = TAG,
            message = "updateDocument(realm = $realm, documentUid = $documentUid, nfcAuthorized = ${request.nfcAuthorized})",
            logLevel = EnumLogLevel.DEBUG
        )
        return safeApiCall(dispatcher) {
            // ApiExecutor takes the request first, then realm and documentUid (its names are
            // transactionId and sessionId). Keep that order: both are Strings.
            api.updateDocument(
                request,
                realm,
                documentUid
            )
        }
    }

    /**
     * Log tag used by all four methods.
     */
    companion object {
        const val TAG = "DocumentRepositoryImpl"
    }
}
