/*
 * Fetches a task's status from the gateway. It logs the request at debug level and runs the API
 * call through safeApiCall on the injected dispatcher, which is Dispatchers.IO unless another is
 * supplied.
 */
package com.welnolin.idcheckio.gateway.repository

import com.welnolin.idcheckio.gateway.api.ApiExecutor
import com.welnolin.idcheckio.gateway.model.response.TaskResponse
import com.welnolin.idcheckio.gateway.network.helper.ResultWrapper
import com.welnolin.idcheckio.gateway.network.helper.safeApiCall
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.service.log.LoggingService

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

@Singleton
class TaskRepositoryImpl @Inject constructor(
    private val api: ApiExecutor,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) : TaskRepository {


    /**
     * The TAG use for the log
     */
    companion object {
        const val TAG = "TaskRepositoryImpl"
    }

    override suspend fun getTask(
        realm: String,
        taskUid: String,
        waitTime: Int?
    ): ResultWrapper<TaskResponse> {

        LoggingService.writeLog(TAG, "getTaskStatus(realm = $realm, id = $taskUid, waitTime = $waitTime)", EnumLogLevel.DEBUG)

        // waitTime is nullable and is forwarded unchanged, so a null reaches api.getTaskStatus as
        // null. Unlike the other repositories, the result is typed ResultWrapper<TaskResponse>
        // rather than GatewayResponse.
        return safeApiCall(dispatcher) { api.getTaskStatus(realm, taskUid, waitTime) }

    }

}
