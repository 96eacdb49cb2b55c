package com.welnolin.idcheckio.sdk.bean

import java.io.Serializable

/**
 * Define the data requirements for document extraction
 *
 * @property codeline Data requirement for codeline extraction
 * @property face Face detection extraction
 */
data class Extraction(
    val codeline: DataRequirement,
    val face: FaceDetection
): Serializable
