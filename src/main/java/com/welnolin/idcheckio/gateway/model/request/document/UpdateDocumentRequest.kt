/*
 * Body for updateDocument, carrying only the required nfcAuthorized flag.
 */
package com.welnolin.idcheckio.gateway.model.request.document

data class UpdateDocumentRequest(val nfcAuthorized: Boolean)
