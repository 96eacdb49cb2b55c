package com.welnolin.idcheckio.sdk.bean

import com.welnolin.idcheckio.sdk.interfaces.cis.CISType

import java.io.Serializable

/** DTO class to give folder context to SDK.
 * Every field is optional, if you don't need to use some of them, just leave them to null or use the right constructor.
 * @property folderUid uid of the folder in which the SDK should upload document
 * @property referenceTaskUid task reference to use
 * @property referenceDocUid document reference to use
 * @property cisType type of CIS
 * @property biometricConsent biometric consent for face picture
 * */
data class CISContext @JvmOverloads constructor(
    var folderUid: String? = null,
    var referenceTaskUid: String? = null,
    var referenceDocUid: String? = null,
    var cisType: CISType? = null,
    var biometricConsent: Boolean? = null
) : Serializable {
    /**
     * Declared in the body, not the constructor, so these fields are left out of the generated
     * equals, hashCode, toString and copy; a copy gets null uids and empty lists.
     */
    internal var documentUid: String? = null
    internal var taskUid: String? = null
    internal var attachmentTaskUids: MutableList<String> = mutableListOf()
    internal var attachmentDocumentUids: MutableList<String> = mutableListOf()
}
