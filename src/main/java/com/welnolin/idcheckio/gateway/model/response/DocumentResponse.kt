/*
 * Holds folder, document and task uids plus an eMRTD status, all nullable.
 */
package com.welnolin.idcheckio.gateway.model.response

data class DocumentResponse(
    val folderUid: String?,
    val documentUid: String?,
    val taskUid: String?,
    val emrtdStatus: EmrtdStatus?
)
