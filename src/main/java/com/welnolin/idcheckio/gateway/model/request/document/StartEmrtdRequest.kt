/*
 * Body for startEmrtd. It holds optional string parameters and defaults to null.
 */
package com.welnolin.idcheckio.gateway.model.request.document

data class StartEmrtdRequest(val parameters: Map<String, String>? = null)
