/*
 * Gathers what a capture produces: image results, the parsed document, and identifiers for folder,
 * task, document and attachments, all serializable together.
 */
package com.welnolin.idcheckio.sdk.interfaces.result

import com.welnolin.idcheckio.sdk.interfaces.ErrorMsg
import java.io.Serializable

/**
 * Data message
 */
data class IdcheckioResult(val images: MutableList<ImageResult> = mutableListOf(),
                           var document: Document? = null,
                           var folderUid: String? = null,
                           var taskUid: String? = null,
                           var documentUid: String? = null,
                           var attachmentTaskUids: List<String>? = null,
                           var attachmentDocumentUids: List<String>? = null): Serializable {
    /**
     * Not a constructor parameter, so equals, hashCode, copy and toString ignore these session
     * messages.
     */
    val sessionInfos = mutableListOf<ErrorMsg>()

}
