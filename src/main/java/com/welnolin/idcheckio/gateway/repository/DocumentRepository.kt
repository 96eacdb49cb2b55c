package com.welnolin.idcheckio.gateway.repository

import com.welnolin.idcheckio.gateway.model.request.document.DocumentRequest
import com.welnolin.idcheckio.gateway.model.request.document.StartEmrtdRequest
import com.welnolin.idcheckio.gateway.model.request.document.UpdateDocumentRequest
import com.welnolin.idcheckio.gateway.model.response.DocumentResponse
import com.welnolin.idcheckio.gateway.model.response.GatewayResponse
import com.welnolin.idcheckio.gateway.network.helper.ResultWrapper

/**
 * Each method is a suspend function; the outcome comes back as a ResultWrapper.
 */
interface DocumentRepository {
    suspend fun createDocument(realm: String, folderUid: String, request: DocumentRequest): ResultWrapper<DocumentResponse>

    suspend fun checkDocument(realm: String, documentUid: String): ResultWrapper<GatewayResponse>

    suspend fun startEmrtd(realm: String, documentUid: String, request: StartEmrtdRequest): ResultWrapper<GatewayResponse>

    /**
     * Carries Unit, so no response payload reaches the caller.
     */
    suspend fun updateDocument(realm: String, documentUid: String, request: UpdateDocumentRequest): ResultWrapper<Unit>
}
