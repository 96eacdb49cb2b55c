package com.welnolin.idcheckio.gateway.model.response

import com.google.gson.annotations.SerializedName

/**
 * Token answer of auth/protocol/openid-connect/token (client credentials).
 */
data class KeycloakTokenResponse(
    @SerializedName("access_token") val accessToken: String?,
    @SerializedName("expires_in") val expiresIn: Long?,
    @SerializedName("token_type") val tokenType: String?
)
