package com.welnolin.idcheckio.sdk.bean

import java.util.HashMap

/**
 * [Internal] Store APDU calls of an eMRTD session
 * @property apdu Map (String, String) of APDU calls
 */
data class EmrtdSession(
    val initMessage: String
){
    /**
     * Declared outside the constructor, so data-class equals, hashCode and toString ignore it.
     */
    val apdu = HashMap<String, String>()
}
