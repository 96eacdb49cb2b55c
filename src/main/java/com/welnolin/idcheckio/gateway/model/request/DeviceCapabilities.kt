/*
 * Describes the capturing device in a document request. The eMRTD flag defaults to false.
 */
package com.welnolin.idcheckio.gateway.model.request

data class DeviceCapabilities(
        val deviceModel: String?,
        val mobileSdKVersion: String?,
        val osVersion: String?,
        val emrtdActivated: Boolean = false
)
