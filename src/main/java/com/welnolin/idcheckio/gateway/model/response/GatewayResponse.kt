/*
 * Holds folder, document and task uids and a token, all nullable.
 */
package com.welnolin.idcheckio.gateway.model.response

data class GatewayResponse(
    val folderUid: String?,
    val documentUid: String?,
    val taskUid: String?,
    val token: String?
)
