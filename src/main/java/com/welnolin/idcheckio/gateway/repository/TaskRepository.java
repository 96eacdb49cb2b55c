package com.welnolin.idcheckio.gateway.repository;

import com.welnolin.idcheckio.gateway.model.response.TaskResponse;
import com.welnolin.idcheckio.gateway.network.helper.ResultWrapper;

import kotlin.coroutines.Continuation;

public interface TaskRepository {
    /**
     * retryCount is a boxed Integer, so null is a legal argument here.
     */
    Object getTask(String taskId, String authorization, Integer retryCount, Continuation<? super ResultWrapper<TaskResponse>> continuation);
}
