package com.welnolin.idcheckio.sdk.interfaces.cis

import com.welnolin.idcheckio.sdk.interfaces.ErrorMsg

/**
 * Receives CIS operation outcomes keyed by CISEnum; success carries an untyped result to cast per
 * operation, failure an ErrorMsg.
 */
interface CISInterface {
    /**
     * Called when a CIS operation is successfully completed
     *
     * @param cise
     * @param result any, contains the result of the operation according to the CIS
     * @param message a message, contains information about the result of the operation
     */
    fun onCISSuccess(cise: CISEnum, result: Any?, message: String? = null)

    /**
     * Called when a CIS operation has failed
     *
     * @param cise
     * @param error an error message, contains information about the false operation
     */
    fun onCISFailed(cise: CISEnum, error: ErrorMsg)

}
