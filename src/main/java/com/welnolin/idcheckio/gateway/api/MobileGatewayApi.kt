/*
 * Declares the Retrofit service for the gateway. It has an OAuth2 token call posted as a form, and
 * JSON calls under cis/v1/{realm}: create a file and add attachments to it, create and check
 * documents, start liveness and eMRTD reading, update a document, and poll a task. The realm path
 * segment scopes every cis call, and each resource is named by a uid in the path or query.
 * createDocument needs a fileUid, so a file uid must exist before a document can be created. Every
 * method is suspend, so it must be called from a coroutine.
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

import org.apache.oltu.oauth2.common.message.types.GrantType

import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface MobileGatewayApi {

  /**
   * Sent form-encoded to an OpenID Connect token path. grantType defaults to client credentials,
   * so callers pass only the id and the secret.
   */
  @FormUrlEncoded
  @POST("auth/protocol/openid-connect/token")
  suspend fun getKeycloakAccessToken(
    @Field("client_id") clientId: String,
    @Field("client_secret") clientSecret: String,
    @Field("grant_type") grantType: GrantType = GrantType.CLIENT_CREDENTIALS
  ): KeycloakTokenResponse

  @POST("cis/v1/{realm}/file")
  @Headers("Content-Type:application/json;charset=UTF-8")
  suspend fun createFile(@Body request: FileRequest, @Path("realm") realm: String): GatewayResponse

  /**
   * The uid in the path picks the file that receives the attachment.
   */
  @POST("cis/v1/{realm}/file/{uid}/attachment")
  @Headers("Content-Type:application/json;charset=UTF-8")
  suspend fun addAttachment(
    @Body request: AttachmentRequest,
    @Path("realm") realm: String,
    @Path("uid") uid: String
  ): GatewayResponse

  /**
   * This is the only cis call that returns a DocumentResponse rather than a GatewayResponse.
   */
  @POST("cis/v1/{realm}/document")
  @Headers("Content-Type:application/json;charset=UTF-8")
  suspend fun createDocument(
    @Body request: DocumentRequest,
    @Path("realm") realm: String,
    @Query("fileUid") fileUid: String
  ): DocumentResponse

  /**
   * fileUid is nullable, and Retrofit leaves a null query parameter out of the URL, so liveness
   * can be started without a file.
   */
  @POST("cis/v1/{realm}/liveness")
  @Headers("Content-Type:application/json;charset=UTF-8")
  suspend fun startLiveness(
    @Body request: StartLivenessRequest,
    @Path("realm") realm: String,
    @Query("fileUid") fileUid: String?
  ): GatewayResponse

  /**
   * Has no body and no Content-Type header. Only realm and uid identify the document.
   */
  @POST("cis/v1/{realm}/document/{uid}/check")
  suspend fun checkDocument(@Path("realm") realm: String, @Path("uid") uid: String): GatewayResponse

  @POST("cis/v1/{realm}/document/{documentUid}/emrtd")
  @Headers("Content-Type:application/json;charset=UTF-8")
  suspend fun startEmrtd(
    @Path("realm") realm: String,
    @Path("documentUid") documentUid: String,
    @Body request: StartEmrtdRequest
  ): GatewayResponse

  /**
   * There is no return type, so no response model is read. A non-2xx status still throws, as it
   * does for the other suspend calls.
   */
  @POST("cis/v1/{realm}/document/{documentUid}/update")
  @Headers("Content-Type:application/json;charset=UTF-8")
  suspend fun updateDocument(
    @Body request: UpdateDocumentRequest,
    @Path("realm") realm: String,
    @Path("documentUid") documentUid: String,
  )

  /**
   * waitTime defaults to null, which leaves the query parameter out of the URL.
   */
  @GET("cis/v1/{realm}/task/{taskId}")
  suspend fun getTaskStatus(
    @Path("realm") realm: String,
    @Path("taskId") taskId: String,
    @Query("waitTime") waitTime: Int? = null
  ): TaskResponse

}
