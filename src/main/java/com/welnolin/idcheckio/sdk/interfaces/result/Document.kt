/*
 * Models an extracted document as a sealed hierarchy of identity and vehicle registration
 * documents, each keeping a shared map from field enums to values plus its own status, and
 * rendering both into a JSON fragment through toJson.
 */
package com.welnolin.idcheckio.sdk.interfaces.result

import com.welnolin.idcheckio.sdk.utils.toJson
import java.io.Serializable

sealed class Document : Serializable {
    /**
     * Keys may come from either Field enum; HashMap iteration order sets the order of keys in
     * toJson output.
     */
    var fields: MutableMap<IField, FieldData> = HashMap()

    class IdentityDocument : Document() {
        var status = DocumentStatus.UNKNOWN

        override fun toJson(): String {
            var fieldsJson = ""
            for ((key, value) in fields) {
                fieldsJson += "\"" + key.toString().trim() + "\":" + value.toJson() + ","
            }
            // Drops only the comma after the last entry; with no fields the string stays empty,
            // giving "fields":{}.
            val trimmedFields = fieldsJson.removeSuffix(",")
            // Has no enclosing braces: status UNKNOWN with no fields yields
            // "type":"IdentityDocument","status":"unknown","fields":{}.
            return "\"type\":\"IdentityDocument\"," + "\"status\":\"" + status.toString().toLowerCase() + "\"," +
                    "\"fields\":{" + trimmedFields + '}'
        }

        enum class Field : IField {
            codeLine, birthDate, documentNumber, emitCountry, emitDate, expirationDate, firstNames, gender, lastNames,
            nationality, personalNumber, emitDepartement, docType
        }
    }

    class VehicleRegistrationDocument : Document() {
        var status = DocumentStatus.UNKNOWN

        override fun toJson(): String {
            var fieldsJson = ""
            for ((key, value) in fields) {
                fieldsJson += "\"" + key.toString().trim() + "\":" + value.toJson() + ","
            }
            val trimmedFields = fieldsJson.removeSuffix(",")
            return "\"type\":\"VehicleRegistrationDocument\"," + "\"status\":\"" + status.toString().toLowerCase() + "\"," +
                    "\"fields\":{" + trimmedFields + '}'
        }

        enum class Field : IField {
            codeLine, documentNumber, emitCountry, firstRegistrationDate, make, model, registrationNumber, vehicleNumber, docType
        }
    }


    abstract fun toJson(): String
}
