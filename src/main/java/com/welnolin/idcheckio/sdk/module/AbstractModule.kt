/*
 * Base module state: start and stop only flip the started flag, while the handler, capture
 * parameters and module identity are assigned by subclasses or callers.
 */
package com.welnolin.idcheckio.sdk.module

import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.handler.IMsgHandler

abstract class AbstractModule : Module {

    var isStarted = false
        private set

    lateinit var currentModule: EnumModule
    var msgHandler: IMsgHandler? = null
    var captureParams: CaptureParams? = null

    override fun start() {
        isStarted = true
    }

    override fun stop() {
        isStarted = false
    }

    abstract override fun initModule(msgHandler: IMsgHandler)

    override fun toString(): String {
        // Throws if currentModule was never assigned.
        return currentModule.seqModule
    }
}
