/*
 * Holds an Android Context and four repositories set by field injection. Reading any lateinit
 * field before injection throws UninitializedPropertyAccessException.
 */
package com.welnolin.idcheckio.gateway.repository

import android.content.Context

import javax.inject.Inject

class RepositoryManager {

    @Inject lateinit var context : Context

    @Inject lateinit var fileRepository : FileRepository

    @Inject lateinit var livenessRepository: LivenessRepository

    @Inject lateinit var taskRepository:TaskRepository

    @Inject lateinit var documentRepository: DocumentRepository


}
