/*
 * Holds a consent flag and reference document uid, with device capabilities null by default.
 */
package com.welnolin.idcheckio.gateway.model.request.liveness

import com.welnolin.idcheckio.gateway.model.request.DeviceCapabilities

data class StartLivenessRequest(
    val biometricConsent: Boolean,
    val referenceDocumentUid: String,
    val deviceCapabilities: DeviceCapabilities? = null)
