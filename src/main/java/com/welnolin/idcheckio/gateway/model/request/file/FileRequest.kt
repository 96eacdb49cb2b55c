/*
 * Pairs a required uid with nullable tags; device capabilities default to null.
 */
package com.welnolin.idcheckio.gateway.model.request.file

import com.welnolin.idcheckio.gateway.model.request.DeviceCapabilities

data class FileRequest(
    val tags: List<String>?,
    val uid: String,
    val deviceCapabilities: DeviceCapabilities? = null)
