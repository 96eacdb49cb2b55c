/*
 * Collects default values keyed by type name through a builder, where a repeated key overwrites
 * the earlier value.
 */
package com.welnolin.idcheckio.sdk.bean

import java.util.HashMap

class SpecialDefaultValue private constructor (builder: SpecialDefaultValue.Builder) {
    val specialCases: Map<String, Any>

    class Builder {

        val specialCases: MutableMap<String, Any> = HashMap<String, Any>()

        fun addToMap(type: String, defaultValue: Any): Builder {
            specialCases[type] = defaultValue
            return this
        }

        fun build(): SpecialDefaultValue {
            return SpecialDefaultValue(this)
        }
    }

    init {
        // Keeps the builder's own map, so later addToMap calls on that builder also change the
        // built object.
        this.specialCases = builder.specialCases
    }
}
