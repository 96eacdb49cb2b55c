package com.welnolin.idcheckio.sdk.service.nfc

/**
 * Told by [NfcService] when a chip has been found, with its historical bytes.
 */
interface INfcCallback {
    fun onIntentParsed(historicalBytes: ByteArray?)
}
