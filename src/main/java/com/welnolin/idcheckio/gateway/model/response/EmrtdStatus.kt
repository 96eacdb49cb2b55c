/*
 * Maps eMRTD status strings to enum constants and back. The Gson adapter attached through
 * @JsonAdapter writes each constant's value and reads strings through fromValue, so an unknown
 * string becomes null rather than an exception.
 */
package com.welnolin.idcheckio.gateway.model.response

import com.google.gson.TypeAdapter
import com.google.gson.annotations.JsonAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

/**
 * EMRTD_STATUS: the eMRTD error code, if any.
 *
 * Values: AVAILABLE, UNAVAILABLE, DEVICE_BLACKLISTED, NO_CHIP_ON_DOCUMENT
 */

@JsonAdapter(EmrtdStatus.Adapter::class)
enum class EmrtdStatus(val value: String) {

    AVAILABLE("AVAILABLE"),

    UNAVAILABLE("UNAVAILABLE"),

    DEVICE_BLACKLISTED("DEVICE_BLACKLISTED"),

    NO_CHIP_ON_DOCUMENT("NO_CHIP_ON_DOCUMENT");

    /**
     * Returns the wire value, so logs and string templates show the same text the adapter writes.
     */
    override fun toString(): String {
        return value
    }

    companion object {
        /**
         * Scans the four constants for an exact, case-sensitive match, so "available" returns
         * null.
         */
        fun fromValue(text: String): EmrtdStatus? {
            values().forEach {
                if (it.value == text) {
                    return it
                }
            }
            return null
        }
    }

    class Adapter : TypeAdapter<EmrtdStatus>() {

        override fun write(jsonWriter: JsonWriter, enumeration: EmrtdStatus) {
            jsonWriter.value(enumeration.value)
        }

        override fun read(jsonReader: JsonReader): EmrtdStatus? {
            val value = jsonReader.nextString()
            return EmrtdStatus.fromValue(value.toString())
        }

    }
}
