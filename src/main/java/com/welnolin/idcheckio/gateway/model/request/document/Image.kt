/*
 * Models one image inside a document request: its data string, which document part it shows and
 * its lighting type, each under a fixed JSON key. Both nested enums hold their wire string in
 * value and bind their own Gson TypeAdapter through @JsonAdapter. That adapter writes value and
 * reads a string back through fromValue, so text matching no constant reads as null instead of
 * throwing.
 */
package com.welnolin.idcheckio.gateway.model.request.document

import com.google.gson.TypeAdapter
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.io.IOException

data class Image(
  @SerializedName("data") val imageData: String?,
  @SerializedName("documentPart") val documentPart: DocumentPartEnum?,
  @SerializedName("type") val lightningType: TypeEnum? = null
) {

  /** Part relative to the current document image: */
  @JsonAdapter(DocumentPartEnum.Adapter::class)
  enum class DocumentPartEnum(val value: String) {
    RECTO("RECTO"), VERSO("VERSO"), OTHER("OTHER");

    override fun toString(): String {
      return value
    }

    class Adapter : TypeAdapter<DocumentPartEnum>() {
      @Throws(IOException::class)
      override fun write(jsonWriter: JsonWriter, enumeration: DocumentPartEnum) {
        jsonWriter.value(enumeration.value)
      }

      @Throws(IOException::class)
      override fun read(jsonReader: JsonReader): DocumentPartEnum? {
        // nextString throws if the current token is neither a string nor a number, such as an
        // object.
        return DocumentPartEnum.fromValue(jsonReader.nextString().toString())
      }
    }

    companion object {
      /**
       * This is an exact, case-sensitive linear search. For example, "VERSO" gives VERSO but
       * "verso" gives null.
       */
      fun fromValue(text: String): DocumentPartEnum? {
        for (b in values()) {
          if (b.value == text) {
            return b
          }
        }
        return null
      }
    }
  }

  @JsonAdapter(TypeEnum.Adapter::class)
  enum class TypeEnum(val value: String) {

    DL("DL"), IR("IR"), UV("UV");

    override fun toString(): String {
      return value
    }

    class Adapter : TypeAdapter<TypeEnum>() {
      @Throws(IOException::class)
      override fun write(jsonWriter: JsonWriter, enumeration: TypeEnum) {
        jsonWriter.value(enumeration.value)
      }

      @Throws(IOException::class)
      override fun read(jsonReader: JsonReader): TypeEnum? {
        return TypeEnum.fromValue(jsonReader.nextString().toString())
      }
    }

    companion object {
      /**
       * Matching is exact and case-sensitive. For example, "IR" gives IR but "ir" gives null.
       */
      fun fromValue(text: String): TypeEnum? {
        for (b in values()) {
          if (b.value == text) {
            return b
          }
        }
        return null
      }
    }
  }
}
