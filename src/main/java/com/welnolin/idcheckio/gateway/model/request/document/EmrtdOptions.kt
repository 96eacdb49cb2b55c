/*
 * Nullable NFC activated and available flags, carried in DocumentRequest under emrtdOptions.
 */
package com.welnolin.idcheckio.gateway.model.request.document

data class EmrtdOptions(val nfcActivated: Boolean?, val nfcAvailable: Boolean?)
