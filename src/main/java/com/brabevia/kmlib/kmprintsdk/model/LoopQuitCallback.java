/*
 * Handler callback that answers every message by throwing PrintModel.QuitLoopException, so that a
 * nested Looper.loop() on the handler's thread unwinds to its caller.
 */
package com.brabevia.kmlib.kmprintsdk.model;

import android.os.Handler;
import android.os.Message;

public final class LoopQuitCallback implements Handler.Callback{
    public final static LoopQuitCallback INSTANCE = new LoopQuitCallback();

    private LoopQuitCallback(){

    }

    @Override
    public final boolean handleMessage(Message msg){
        throw new PrintModel.QuitLoopException();
    }
};
