/*
 * Wraps a single extracted field value as a serializable string.
 */
package com.welnolin.idcheckio.sdk.interfaces.result

import java.io.Serializable

data class FieldData(val value: String) : Serializable
