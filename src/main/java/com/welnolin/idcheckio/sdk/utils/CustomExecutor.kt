package com.welnolin.idcheckio.sdk.utils

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Runs the message receive tasks: each one blocks on its pipe for as long as the pipe is open,
 * so the pool grows with the tasks instead of queueing them.
 */
object CustomExecutor {
    @JvmField
    val executor: Executor = Executors.newCachedThreadPool()
}
