package com.welnolin.idcheckio.gateway.repository

import com.welnolin.idcheckio.gateway.model.response.GatewayResponse
import com.welnolin.idcheckio.gateway.network.helper.ResultWrapper

interface LivenessRepository {
    /**
     * Suspend function; the ResultWrapper is returned once the call is done.
     */
    suspend fun startLiveness(realm: String, folderUid: String?, biometricConsent: Boolean, referenceDocumentUid: String): ResultWrapper<GatewayResponse>
}
