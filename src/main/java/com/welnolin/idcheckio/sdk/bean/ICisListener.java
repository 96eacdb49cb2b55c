/*
 * Declares callbacks for capture readiness, eMRTD start, eMRTD document creation, the final
 * result, a fatal error and the start button.
 */
package com.welnolin.idcheckio.sdk.bean;

import com.welnolin.idcheckio.sdk.interfaces.result.IdcheckioResult;

public interface ICisListener {
    void onCisReady(CaptureParams captureParams);

    void onDocumentCreatedForEmrtd();

    void onEnd(IdcheckioResult idcheckioResult);

    void onFatalError();

    void onStartButtonClick();

    void onStartEmrtd(CaptureParams captureParams);
}
