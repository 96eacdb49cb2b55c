/*
 * Maps task status strings to enum constants and back. The Gson adapter attached through
 * @JsonAdapter writes each constant's value and reads strings through fromValue, so a status
 * string outside the six known values is read as null.
 */
package com.welnolin.idcheckio.gateway.model.response

import com.google.gson.TypeAdapter
import com.google.gson.annotations.JsonAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

/**
 * TASK_STATUS: the Id Check.io's current task status.
 *
 * Values: SUBMITTED, STARTED, MANUAL_ANALYSIS_STARTED, LIVENESS_STARTED, ENDED, FAILED
 */

@JsonAdapter(TaskStatus.Adapter::class)
enum class TaskStatus(val value: String) {

    SUBMITTED("SUBMITTED"),

    STARTED("STARTED"),

    MANUAL_ANALYSIS_STARTED("MANUAL_ANALYSIS_STARTED"),

    LIVENESS_STARTED("LIVENESS_STARTED"),

    ENDED("ENDED"),

    FAILED("FAILED");

    /**
     * Returns the wire value, matching what the adapter writes, so logs and templates show that
     * text.
     */
    override fun toString(): String {
        return value
    }

    companion object {
        /**
         * Scans the six constants for an exact, case-sensitive match: "ENDED" gives ENDED, while
         * "ended" gives null.
         */
        fun fromValue(text: String): TaskStatus? {
            values().forEach {
                if (it.value == text) {
                    return it
                }
            }
            return null
        }
    }

    class Adapter : TypeAdapter<TaskStatus>() {

        override fun write(jsonWriter: JsonWriter, enumeration: TaskStatus) {
            jsonWriter.value(enumeration.value)
        }

        override fun read(jsonReader: JsonReader): TaskStatus? {
            val value = jsonReader.nextString()
            return TaskStatus.fromValue(value.toString())
        }

    }
}
