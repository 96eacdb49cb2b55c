package com.welnolin.idcheckio.gateway.repository;

import com.welnolin.idcheckio.gateway.model.request.document.DocumentRequest;
import com.welnolin.idcheckio.gateway.model.request.document.StartEmrtdRequest;
import com.welnolin.idcheckio.gateway.model.request.document.UpdateDocumentRequest;
import com.welnolin.idcheckio.gateway.model.response.DocumentResponse;
import com.welnolin.idcheckio.gateway.model.response.GatewayResponse;
import com.welnolin.idcheckio.gateway.network.helper.ResultWrapper;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Each method is a Kotlin suspend function: the Object return is either the result or the
 * suspension marker, with the outcome handed to the trailing continuation.
 */
public interface DocumentRepository {
    Object createDocument(String transactionId, String authorization, DocumentRequest documentRequest, Continuation<? super ResultWrapper<DocumentResponse>> continuation);

    Object checkDocument(String transactionId, String authorization, Continuation<? super ResultWrapper<GatewayResponse>> continuation);

    Object startEmrtd(String transactionId, String authorization, StartEmrtdRequest startEmrtdRequest, Continuation<? super ResultWrapper<GatewayResponse>> continuation);

    /**
     * Carries Unit, so no response payload reaches the caller.
     */
    Object updateDocument(String transactionId, String authorization, UpdateDocumentRequest updateDocumentRequest, Continuation<? super ResultWrapper<Unit>> continuation);
}
