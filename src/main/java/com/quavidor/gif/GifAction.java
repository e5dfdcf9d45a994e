/*
 * Callback a decoder invokes with a parse success flag and a frame index.
 */
package com.quavidor.gif;

public interface GifAction {

    /**
     * gif解码回调
     */
    public void parseOk(boolean parseStatus,int frameIndex);
}
