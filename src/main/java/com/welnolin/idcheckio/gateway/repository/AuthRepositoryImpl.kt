/*
 * Fetches a Keycloak access token: login logs the client id at DEBUG level, then hands the
 * ApiExecutor token request to safeApiCall along with the injected dispatcher and returns the
 * ResultWrapper it produces, with Dispatchers.IO as the dispatcher's default.
 */
package com.welnolin.idcheckio.gateway.repository

import com.welnolin.idcheckio.gateway.api.ApiExecutor
import com.welnolin.idcheckio.gateway.model.response.KeycloakTokenResponse
import com.welnolin.idcheckio.gateway.network.helper.ResultWrapper
import com.welnolin.idcheckio.gateway.network.helper.safeApiCall
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.service.log.LoggingService

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

@Singleton
internal class AuthRepositoryImpl @Inject constructor(
    private val api: ApiExecutor,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) : AuthRepository {

    override suspend fun login(clientId: String, clientSecret: String): ResultWrapper<KeycloakTokenResponse> {
        // Only clientId reaches the log; clientSecret is sent to the API but never written out.
        LoggingService.writeLog(TAG, "login(clientId = $clientId)", EnumLogLevel.DEBUG)
        return safeApiCall(dispatcher) {
            api.getKeycloakAccessToken(clientId = clientId, clientSecret = clientSecret)
        }
    }

    companion object {
        const val TAG = "AuthRepositoryImpl"
    }
}
