package com.welnolin.idcheckio.gateway.repository;

import com.welnolin.idcheckio.gateway.model.response.GatewayResponse;
import com.welnolin.idcheckio.gateway.network.helper.ResultWrapper;

import kotlin.coroutines.Continuation;

public interface LivenessRepository {
    /**
     * Suspend function; the ResultWrapper reaches the caller through the trailing continuation.
     */
    Object startLiveness(String transactionId, String authorization, boolean isRecord, String selfieSessionResponse, Continuation<? super ResultWrapper<GatewayResponse>> continuation);
}
