package com.welnolin.idcheckio.sdk.utils

/**
 * Enum helpers.
 */
object EnumUtils {
    /**
     * True when [name] is the name of a constant of [enumClass].
     */
    @JvmStatic
    fun <E : Enum<E>> isValidEnum(enumClass: Class<E>, name: String?): Boolean =
        name != null && enumClass.enumConstants.any { it.name == name }
}
