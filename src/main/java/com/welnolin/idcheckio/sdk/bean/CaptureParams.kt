/*
 * Holds a document type plus two hash maps of capture settings, one keyed by EnumParameters and
 * one by EnumExtraParameters. The add methods fill the maps and getParameters reads the main map
 * back by key.
 */
package com.welnolin.idcheckio.sdk.bean

import java.io.Serializable
import java.util.HashMap

/**Class that transports the capture parameters */
class CaptureParams : Serializable {
    /**
     * Stays DISABLED unless a caller assigns another type.
     */
    var documentType: DocumentType = DocumentType.DISABLED

    /** Map that contains the desired parameters [EnumParameters]*/
    val parameters : MutableMap<EnumParameters, Any> = HashMap()
    val extraParameters : MutableMap<EnumExtraParameters, Any> = HashMap()

    /**
     * Adding a key that is already present replaces its earlier value.
     */
    fun addExtraParameters (key: EnumExtraParameters, value: Any) {
        extraParameters[key] = value
    }
    fun addParameters(params: EnumParameters, value : Any) {
        parameters[params] = value
    }

    /**
     * Returns null when the key was never added.
     */
    fun getParameters(parametersKey: EnumParameters) = parameters[parametersKey]

    override fun toString(): String {
        val para = StringBuilder()
        // Each entry renders as "[key=value] ". An empty map gives an empty string, which
        // dropLast(1) leaves empty.
        parameters.forEach { (k, v) -> para.append("[$k=$v] ") }

        val extra = StringBuilder()
        extraParameters.forEach { (k, v) -> extra.append("[$k=$v] ") }
        // Drop the trailing separator space
        return "CaptureParams(documentType=$documentType, parameters=${para.toString().dropLast(1)}, extraParameters=${extra.toString().dropLast(1)})"
    }


}
