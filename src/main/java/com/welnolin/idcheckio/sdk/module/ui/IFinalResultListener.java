package com.welnolin.idcheckio.sdk.module.ui;

import com.welnolin.idcheckio.sdk.interfaces.ErrorMsg;
import com.welnolin.idcheckio.sdk.interfaces.result.IdcheckioResult;

/**
 * onSdkFailed passes a reopenCis flag along with the error. NFC completion is reported through
 * onNfcEnd, separately from onSdkEnd.
 */
public interface IFinalResultListener {

    /**
     * Method call at the end of the SDK processing
     *
     * @param idcheckioResult result of the SDK.
     */
    void onSdkEnd(IdcheckioResult idcheckioResult);

    /**
     * SDK processing failed
     *
     * @param errorMsg cause of the SDK failure
     */
    void onSdkFailed(ErrorMsg errorMsg, boolean reopenCis);

    /**
     * Method call at the end of the NFC processing
     */
    void onNfcEnd();
}
