package com.welnolin.idcheckio.gateway.model.response

/**
 * status is nullable: an unknown status string is read as null.
 */
data class TaskResponse(
    val handledUid: String?,
    val status: TaskStatus?,
    val uid: String
)
