package com.welnolin.idcheckio.gateway.repository

import com.welnolin.idcheckio.gateway.model.response.GatewayResponse
import com.welnolin.idcheckio.gateway.network.helper.ResultWrapper

interface FileRepository {
    suspend fun createFile(realm: String): ResultWrapper<GatewayResponse>

    /**
     * filename is a free String; no accepted values are enforced by this signature.
     */
    suspend fun addAttachment(realm: String, folderUid: String, bytes: ByteArray, filename: String): ResultWrapper<GatewayResponse>
}
