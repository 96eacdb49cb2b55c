package com.welnolin.idcheckio.gateway.repository;

import com.welnolin.idcheckio.gateway.model.response.KeycloakTokenResponse;
import com.welnolin.idcheckio.gateway.network.helper.ResultWrapper;

import kotlin.coroutines.Continuation;

public interface AuthRepository {
    /**
     * Suspend function: returns the result or the suspension marker, then later resumes
     * $completion with the ResultWrapper.
     */
    Object login(String authUrl,
                       String apiKey,
                       Continuation<? super ResultWrapper<KeycloakTokenResponse>> $completion);
}
