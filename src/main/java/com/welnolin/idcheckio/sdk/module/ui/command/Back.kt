package com.welnolin.idcheckio.sdk.module.ui.command

import android.app.Activity
import android.content.Context
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.bean.SdkEnvironmentInternal
import com.welnolin.idcheckio.sdk.service.log.LoggingService

/**
 * The user left the capture with the back key: the host activity goes back. The capture itself is
 * stopped by the view (RenderKeyListener stops IdcheckioView right after).
 */
class Back(
    private val context: Context,
    private val isLiveness: Boolean,
    private val token: String?,
    private val environment: SdkEnvironmentInternal?
) : Command {
    override fun execute() {
        LoggingService.writeLog(
            "Back",
            "Back pressed (liveness=$isLiveness, token=${token != null}, environment=$environment)",
            EnumLogLevel.DEBUG
        )
        (context as? Activity)?.onBackPressed()
    }
}
