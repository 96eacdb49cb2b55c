package com.welnolin.idcheckio.sdk.interfaces.result

/**
 * Key of a document field; its toString() is the JSON key.
 */
interface IField
