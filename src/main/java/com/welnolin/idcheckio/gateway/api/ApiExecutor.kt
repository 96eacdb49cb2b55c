/*
 * Chooses, for each gateway call, which of two MobileGatewayApi instances serves it, by reading
 * Idcheckio.environment at the moment of the call. Every method has the same shape: isDevEnv() is
 * evaluated, then the matching instance is called, and its result or exception passes back
 * unchanged because nothing is caught. The check is repeated on each call rather than stored, so
 * if the environment changes between two calls of one transaction, the later calls go to the other
 * gateway.
 */
package com.welnolin.idcheckio.gateway.api

import com.welnolin.idcheckio.gateway.model.request.document.DocumentRequest
import com.welnolin.idcheckio.gateway.model.request.document.StartEmrtdRequest
import com.welnolin.idcheckio.gateway.model.request.document.UpdateDocumentRequest
import com.welnolin.idcheckio.gateway.model.request.file.AttachmentRequest
import com.welnolin.idcheckio.gateway.model.request.file.FileRequest
import com.welnolin.idcheckio.gateway.model.request.liveness.StartLivenessRequest
import com.welnolin.idcheckio.gateway.model.response.DocumentResponse
import com.welnolin.idcheckio.gateway.model.response.GatewayResponse
import com.welnolin.idcheckio.gateway.model.response.KeycloakTokenResponse
import com.welnolin.idcheckio.gateway.model.response.TaskResponse
import com.welnolin.idcheckio.sdk.bean.SdkEnvironmentInternal
import com.welnolin.idcheckio.sdk.component.Idcheckio
import org.apache.oltu.oauth2.common.message.types.GrantType
import javax.inject.Inject
import javax.inject.Named

/**
 * Implements MobileGatewayApi by forwarding each call, with its arguments unchanged, to one of two
 * instances. Both parameters have the same type, so each is bound by its own name: "api" for the
 * normal gateway and "apiDev" for the dev one.
 */
class ApiExecutor @Inject constructor(
    @Named("api") val api: MobileGatewayApi,
    @Named("apiDev") val apiDev: MobileGatewayApi,
) : MobileGatewayApi {

    // Calls are routed to the dev gateway for the GALLAM and QUALIF environments
    private fun isDevEnv() =
        (Idcheckio.environment == SdkEnvironmentInternal.GALLAM || Idcheckio.environment == SdkEnvironmentInternal.QUALIF)

    /**
     * The routing here applies to every method below. For example, with environment QUALIF the
     * attachment is sent through apiDev, and with any environment other than GALLAM or QUALIF it
     * goes through api.
     */
    override suspend fun addAttachment(
        request: AttachmentRequest,
        transactionId: String,
        sessionId: String
    ): GatewayResponse = if (isDevEnv()) {
        apiDev.addAttachment(request, transactionId, sessionId)
    } else {
        api.addAttachment(request, transactionId, sessionId)
    }

    override suspend fun checkDocument(transactionId: String, sessionId: String): GatewayResponse =
        if (isDevEnv()) {
            apiDev.checkDocument(transactionId, sessionId)
        } else {
            api.checkDocument(transactionId, sessionId)
        }

    /**
     * This call returns the delegate's DocumentResponse as is; the wrapper neither inspects nor
     * alters it.
     */
    override suspend fun createDocument(
        request: DocumentRequest,
        transactionId: String,
        sessionId: String
    ): DocumentResponse =
        if (isDevEnv()) {
            apiDev.createDocument(request, transactionId, sessionId)
        } else {
            api.createDocument(request, transactionId, sessionId)
        }

    override suspend fun createFile(request: FileRequest, transactionId: String): GatewayResponse =
        if (isDevEnv()) {
            apiDev.createFile(request, transactionId)
        } else {
            api.createFile(request, transactionId)
        }

    /**
     * The client id, secret and Oltu GrantType are handed on untouched. The token therefore comes
     * from the dev or normal gateway according to the environment at this moment, and it may not
     * fit the other gateway if the environment changes later.
     */
    override suspend fun getKeycloakAccessToken( clientId:String,
        clientSecret:String,
        type:GrantType): KeycloakTokenResponse = if (isDevEnv()) {
        apiDev.getKeycloakAccessToken(clientId,
            clientSecret,
            type)
    } else {
        api.getKeycloakAccessToken(clientId,
            clientSecret,
            type)
    }


    /**
     * A null taskId is forwarded as null; this wrapper supplies no default.
     */
    override suspend fun getTaskStatus(transactionId: String, sessionId: String, taskId: Int?): TaskResponse =
        if (isDevEnv()) {
            apiDev.getTaskStatus(transactionId, sessionId, taskId)
        } else {
            api.getTaskStatus(transactionId, sessionId, taskId)
        }

    override suspend fun startEmrtd(
        transactionId: String,
        sessionId: String,
        request: StartEmrtdRequest
    ): GatewayResponse = if (isDevEnv()) {
        apiDev.startEmrtd(transactionId, sessionId, request)
    } else {
        api.startEmrtd(transactionId, sessionId, request)
    }


    /**
     * Unlike the other session-bearing calls, sessionId is nullable here, and null is passed on
     * unchanged.
     */
    override suspend fun startLiveness(
        request: StartLivenessRequest,
        transactionId: String,
        sessionId: String?
    ): GatewayResponse = if (isDevEnv()) {
        apiDev.startLiveness(request, transactionId, sessionId)
    } else {
        api.startLiveness(request, transactionId, sessionId)
    }

    /**
     * The method returns Unit, so the delegate is called only for its effect; any exception it
     * throws reaches the caller directly.
     */
    override suspend fun updateDocument(
        request: UpdateDocumentRequest,
        transactionId: String,
        sessionId: String
    ) {
        if (isDevEnv()){
            apiDev.updateDocument(request, transactionId, sessionId)
        }
        else {
            api.updateDocument(request, transactionId, sessionId)
        }
    }
}
