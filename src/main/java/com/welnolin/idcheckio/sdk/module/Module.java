/*
 * Module lifecycle: initModule takes a message handler; start and stop control running.
 */
package com.welnolin.idcheckio.sdk.module;

import com.welnolin.idcheckio.sdk.handler.IMsgHandler;

public interface Module {
    void initModule(IMsgHandler iMsgHandler);

    void start();

    void stop();
}
