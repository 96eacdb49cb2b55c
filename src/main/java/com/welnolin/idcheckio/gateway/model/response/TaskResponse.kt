package com.welnolin.idcheckio.gateway.model.response

/**
 * status is declared non-null, but an unknown status string is read as null.
 */
data class TaskResponse(
    val handledUid: String?,
    val status: TaskStatus,
    val uid: String
)
