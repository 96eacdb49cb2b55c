package com.welnolin.idcheckio.gateway.repository

import com.welnolin.idcheckio.gateway.model.response.KeycloakTokenResponse
import com.welnolin.idcheckio.gateway.network.helper.ResultWrapper

interface AuthRepository {
    /**
     * Suspend function: returns the ResultWrapper once the token call is done.
     */
    suspend fun login(clientId: String, clientSecret: String): ResultWrapper<KeycloakTokenResponse>
}
