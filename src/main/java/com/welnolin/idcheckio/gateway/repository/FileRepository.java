package com.welnolin.idcheckio.gateway.repository;

import com.welnolin.idcheckio.gateway.model.response.GatewayResponse;
import com.welnolin.idcheckio.gateway.network.helper.ResultWrapper;

import kotlin.coroutines.Continuation;

public interface FileRepository {
    Object createFile(String authorization, Continuation<? super ResultWrapper<GatewayResponse>> continuation);

    /**
     * documentSide is a free String; no accepted values are enforced by this signature.
     */
    Object addAttachment(String fileId, String authorization, byte[] imageBytes, String documentSide, Continuation<? super ResultWrapper<GatewayResponse>> continuation);
}
