package com.welnolin.idcheckio.sdk.interfaces

/**
 * Receives the initialization outcome; msg defaults to null, so success alone can be reported.
 */
interface IdcheckioCallback {

    /**
     * Returns the result of the SDK initialization
     * @param success
     * @param msg
     */
    fun onInitEnd(success: Boolean, msg: ErrorMsg? = null)
}
