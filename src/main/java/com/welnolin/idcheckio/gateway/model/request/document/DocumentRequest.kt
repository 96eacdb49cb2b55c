/*
 * Body for createDocument. documentType is written under the JSON key "type" and eMrtdOptions
 * under "emrtdOptions". The optional fields default to null.
 */
package com.welnolin.idcheckio.gateway.model.request.document

import com.welnolin.idcheckio.gateway.model.request.DeviceCapabilities
import com.welnolin.idcheckio.sdk.interfaces.cis.CISType
import com.google.gson.annotations.SerializedName

data class DocumentRequest(
  @SerializedName("type") val documentType: CISType?,
  val images: List<Image>?,
  val biometricConsent: Boolean? = null,
  val deviceCapabilities: DeviceCapabilities? = null,
  @SerializedName("emrtdOptions") val eMrtdOptions: EmrtdOptions? = null
)
