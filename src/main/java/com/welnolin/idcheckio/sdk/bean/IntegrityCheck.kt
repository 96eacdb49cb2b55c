package com.welnolin.idcheckio.sdk.bean

import java.io.Serializable

/**
 * Defines whether the document integrity is checked or not.
 *
 * @property readEmrtd Enable the use of emrtd to verify documents integrity.
 * Possible values true or false.
 */
data class IntegrityCheck(
    val readEmrtd: Boolean = false
): Serializable {
    companion object{
        /**
         * Same as IntegrityCheck() with defaults: eMRTD reading is disabled.
         */
        fun none() = IntegrityCheck(false)
    }
}
